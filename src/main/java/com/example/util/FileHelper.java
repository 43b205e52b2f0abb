/*
 * Saves and loads pile test records on external storage: a binary .ptd data file per stake, and a
 * Java-serialized .par parameter file per construction site and stake. saveDataAsync,
 * loadDataAsync and saveParamsAsync put their work on ThreadPoolHelper.executor and report back
 * through a Handler with fixed message codes. writeData and readData walk the same field order
 * byte for byte, so a change to one needs the matching change to the other. All paths hang off one
 * folder tree under the external storage root, split into test-data and parameter branches keyed
 * by construction site, plus a "最新的" folder that holds only the parameters saved most recently.
 */
package com.example.util;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;

import com.example.domain.AnalysisMode;
import com.example.domain.SamplingPoint;
import com.example.domain.TestParamModle;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 功能：存取SD上保存的各种数据文件
 */
public class FileHelper {

    /**
     * Writes the record on the pool thread, so the file may not exist yet when this returns. The
     * handler gets 9 after a full write and flush, or 10 on any IOException. The target folder is
     * the construction site's test-data folder from getTestDataPath, created on demand.
     */
    public static void saveDataAsync(final String testDataName, final TestParamModle paramModle,
                                     final AnalysisMode analysisMode, final Handler handler) {
        ThreadPoolHelper.executor.execute(new Runnable() {//线程池来调度线程，来存取文件
            @Override
            public void run() {
                File file = new File(getTestDataPath(paramModle, testDataName));
                if (!file.exists()) {
                    file.mkdirs();
                }
                // An existing file with the same name is deleted before a fresh one is created, so
                // saving again for the same stake replaces the old record rather than appending to
                // it.
                file = new File(file, testDataName + ".ptd");
                Logger.debug("FileHelper", "file.getName() = " + file.getName());
                if (file.exists())
                    file.delete();
                DataOutputStream bos = null;
                try {
                    file.createNewFile();
                    bos = new DataOutputStream(new FileOutputStream(file));
                    writeData(bos, paramModle, analysisMode);
                    bos.flush();
                    handler.sendEmptyMessage(9);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(10);
                } finally {
                    closeQuietly(bos);
                }
            }
        });
    }

    /**
     * The flag is inverted relative to its meaning: 1 marks an empty channel and 0 a channel with
     * points, which is the value readData tests before reading each channel block.
     */
    private static void writeEmptyFlag(DataOutputStream bos, List<SamplingPoint> mPoints) throws IOException {
        bos.writeByte(mPoints.size() == 0 ? 1 : 0);
    }

    /**
     * Every channel block is exactly 1024 big-endian ints (4096 bytes) whatever the list holds, so
     * the offsets of later blocks never shift. A null or empty list becomes 1024 zeros; otherwise
     * the first 1024 points are written, so a non-empty list must hold at least 1024 points.
     */
    private static void writePoints(DataOutputStream bos, List<SamplingPoint> mPoints) throws IOException {
        if (bos == null) {
            return;
        }
        if (mPoints == null || mPoints.size() == 0) {
            for (int i = 0; i < 1024; i++) {
                bos.writeInt(0);
            }
        } else {
            for (int i = 0; i < 1024; i++) {
                SamplingPoint point = mPoints.get(i);
                // The cast truncates toward zero, so a realY of 12.7 is stored as 12 and -3.9 as
                // -3.
                bos.writeInt((int) point.getRealY());
            }
        }
    }

    /**
     * Lays out the .ptd format field by field using DataOutputStream's big-endian encoding. Text
     * is written as an int byte count followed by GBK bytes, and readData consumes the same
     * sequence.
     */
    private static void writeData(DataOutputStream bos, TestParamModle params, AnalysisMode result) throws IOException {
        // Fixed header of a marker int, a version int and a format float; readData reads all three
        // and discards them.
        bos.writeInt(1129595727);
        bos.writeInt(234);
        bos.writeFloat(1.0f);
        // Every text field uses the same length-prefix pattern. In GBK an ASCII character takes
        // one byte and a Chinese character two, so "A桩" is written as the int 3 followed by three
        // bytes.
        byte[] sourceCompanyBytes = "示例公司".getBytes("GBK");
        bos.writeInt(sourceCompanyBytes.length);
        bos.write("示例公司".getBytes("GBK"));
        byte[] testCompanyBytes = params.getTestCompany().getBytes("GBK");
        bos.writeInt(testCompanyBytes.length);
        bos.write(params.getTestCompany().getBytes("GBK"));
        byte[] detectorsBytes = params.getDetectors().getBytes("GBK");
        bos.writeInt(detectorsBytes.length);
        bos.write(params.getDetectors().getBytes("GBK"));
        byte[] remarkBytes = params.getRemark().getBytes("GBK");
        bos.writeInt(remarkBytes.length);
        bos.write(params.getRemark().getBytes("GBK"));
        // Date and time travel as two ints from DateUtil; readData rebuilds the Calendar from the
        // same pair with DateUtil.toCalendar.
        Calendar calendar = params.getCalendar();
        int julianDay = DateUtil.toJulianDay(calendar);
        int time = DateUtil.getMillisOfDay(calendar);
        Logger.debug("FileHelper", "日期和时间是：" + julianDay + "..." + time);
        bos.writeInt(julianDay);
        bos.writeInt(time);
        byte[] constructSiteBytes = params.getConstructSite().getBytes("GBK");
        bos.writeInt(constructSiteBytes.length);
        bos.write(params.getConstructSite().getBytes("GBK"));
        byte[] stakesBytes = params.getStakes().getBytes("GBK");
        bos.writeInt(stakesBytes.length);
        bos.write(params.getStakes().getBytes("GBK"));
        bos.writeFloat(params.getPileLength());
        bos.writeFloat(params.getWaveSpeed());
        bos.writeShort(params.getSamplingLength());
        bos.writeInt(params.getSamplingInterval());
        bos.writeShort(params.getTriggerThreshold());
        bos.writeShort(params.getSensorType());
        // Pile top and bottom times are stored twice, as ints here and as floats further down;
        // readData takes the values from the int copies and skips the float copies.
        bos.writeInt(result.getPileTopTime());
        bos.writeInt(1);
        bos.writeInt(result.getPileBottomTime());
        bos.writeInt(params.getGainFactor());
        bos.writeInt(1);
        bos.writeInt(1);
        bos.writeByte(1);
        bos.writeByte(1);
        bos.writeByte(1);

        bos.writeFloat(result.getPileTopTime());
        bos.writeFloat(result.getPileBottomTime());
        // With no defects the marker -10.0f is stored. readData casts this float to int and always
        // builds a one-element list, so a record saved without defects loads back with defect
        // times [-10].
        if (result.getDefectTimes() == null || result.getDefectTimes().size() <= 0) {
            bos.writeFloat(-10.0f);
        } else {
            bos.writeFloat(result.getDefectTimes().get(0));
        }
        bos.writeInt(1);//与第一个缺陷所在位置的距离
        bos.writeFloat(1.0f);//与第一个缺陷所在位置位置

        bos.writeInt(result.getLowPass());
        bos.writeFloat(1.0f);
        bos.writeFloat(1.0f);
        for (int i = 0; i < 9; i++) {
            bos.writeShort(1);
        }
        bos.writeByte(1);//统一的预留字段
        // Four flag bytes, one per channel in channel order, followed by five filler bytes fill a
        // nine-slot area; readData reads exactly four flags and then skips the five.
        writeEmptyFlag(bos, result.getmPointsOne());
        writeEmptyFlag(bos, result.getmPointsTwo());
        writeEmptyFlag(bos, result.getmPointsThree());
        writeEmptyFlag(bos, result.getmPointsFour());
        for (int i = 4; i < 9; i++) {
            bos.writeByte(1);
        }
        for (int i = 0; i < 9; i++) {
            bos.writeInt(1);
        }
        bos.writeByte(1);//这是保存距离数据的标志位
        bos.writeByte(0);//保留字段
        bos.writeByte(1);//硬件优化和高频采样的保存标志位
        // Only sensor type 0 maps to byte 0; any other value is stored as 1. readData only logs
        // this byte.
        if (params.getSensorType() == 0)//传感器类型
            bos.writeByte(0);
        else
            bos.writeByte(1);
        // Coordinates come from shared preferences as strings defaulting to "0", so a device with
        // no stored location writes 0.0 for both.
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("SHARE_PREFERENCE_NAME_COORDINATE", 0);
        double longitude = Double.parseDouble(preferences.getString("KEY_LONGITUDE", "0"));
        bos.writeDouble(longitude);
        double latitude = Double.parseDouble(preferences.getString("KEY_LATITUDE", "0"));
        bos.writeDouble(latitude);
        bos.writeInt(1);//第一次锤击
        bos.writeInt(1);//两次锤击的间隔时间
        bos.writeInt(params.getGainFactor());
        bos.writeByte(params.getPileCategory());//桩类型
        byte[] pileTypeBytes = params.getPileType().getBytes("GBK");//桩型号
        bos.writeInt(pileTypeBytes.length);
        bos.write(pileTypeBytes);
        // storeElements sums only the text bytes, not their int length prefixes. The reserved area
        // is padded with bytes of value 1 until that sum reaches 991, and readData repeats the
        // same arithmetic to skip the padding.
        int storeElements = pileTypeBytes.length;
        byte[] pileStrengthBytes = ("" + params.getPileStrength()).getBytes("GBK");//桩强度
        bos.writeInt(pileStrengthBytes.length);
        bos.write(pileStrengthBytes);
        storeElements += pileStrengthBytes.length;
        byte[] pileDiameter = ("" + params.getPileDiameter()).getBytes("GBK");//桩径
        bos.writeInt(pileDiameter.length);
        bos.write(pileDiameter);
        storeElements += pileDiameter.length;
        SharedPreferences sharedPreferences = MyApplication.getAppContext().getSharedPreferences("SHARE_PREFERENCE_NAME_NUMBER", 0);
        byte[] deviceNumBytes = sharedPreferences.getString("KEY_DEVICE_NUM", "未知").getBytes("GBK");//设备编号
        bos.writeInt(deviceNumBytes.length);
        bos.write(deviceNumBytes);
        storeElements += deviceNumBytes.length;
        // The serial block is written only when the serial is non-blank, which gives two layouts.
        // readData tells them apart by checking whether the next four bytes are the filler bytes,
        // reading as the int 0x01010101.
        if (!FormatUtil.isBlank(params.getSerialNum())) {
            byte[] serialNumBytes = params.getSerialNum().getBytes("GBK");
            bos.writeInt(serialNumBytes.length);
            bos.write(serialNumBytes);
            storeElements += serialNumBytes.length;
        }
        // Pile type "PHC" (3 bytes), strength "60" (2), diameter "500.0" (5) and device number
        // "A1" (2) give 12, so 979 filler bytes follow. With serial "SN12" the sum becomes 16 and
        // the padding 975.
        for (int i = 0; i < 991 - storeElements; i++) {//用预留字节补齐
            bos.writeByte(1);
        }
        // Channel blocks follow in this order with the composite last. The composite has no empty
        // flag of its own, and readData always reads it.
        writePoints(bos, result.getmPointsOne());
        writePoints(bos, result.getmPointsTwo());
        writePoints(bos, result.getmPointsThree());
        writePoints(bos, result.getmPointsFour());
        writePoints(bos, result.getmPointsComposite());
    }

    /**
     * Runs on the caller's thread and sends the handler a success or failure message for each copy
     * written. The per-site copy is written first. The "最新的" folder is then emptied so it holds
     * just this one file, which readLatestParam relies on when it reads the first file found
     * there.
     */
    public static void saveParams(TestParamModle params, Handler handler) {
        File directory = new File(getParamDir(params));
        Logger.debug("FileHelper", "directory.getAbsolutePath() = " + directory.getAbsolutePath());
        writeParamFile(directory, params, handler);
    /*delete everything in the "最新的" directory*/
        deleteContents(new File(getLatestParamDir()));
    /*write params to "最新的" directory*/
        writeParamFile(new File(getLatestParamDir()), params, handler);
    }

    /**
     * 删除文件夹下所有的文件
     */
    public static void deleteContents(File file) {
        // Works depth first: a subfolder is emptied before it is deleted, because File.delete
        // fails on a non-empty directory. The folder passed in is kept, so callers delete it
        // themselves; a null or unlistable folder does nothing.
        if (file == null) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                deleteContents(files[i]);
                files[i].delete();
            } else {
                files[i].delete();
            }
        }
    }

    /**
     * Creates the folder if needed and writes "<site>-<stakes>.par" with Java serialization. It
     * sends 5 on success and 6 on any IOException, including a NotSerializableException from
     * writeObject.
     */
    private static void writeParamFile(File directory, TestParamModle params, Handler handler) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File parFile = new File(directory, params.getConstructSite() + "-" +
                params.getStakes() + ".par");
        // If the old file cannot be deleted, the exists check below fails and nothing is written
        // or reported.
        if (parFile.exists())
            parFile.delete();
        if (!parFile.exists()) {
            ObjectOutputStream oos = null;
            try {
                parFile.createNewFile();
                oos = new ObjectOutputStream(new FileOutputStream(parFile));
                oos.writeObject(params);
                oos.flush();
                handler.sendEmptyMessage(5);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(6);
            } finally {
                closeQuietly(oos);
            }
        }
    }

    /*形如："0-8.par"*/
    public static TestParamModle readLatestParam() {
        return readFirstParamIn(getLatestParamDir());
    }

    /**
     * Returns null when the folder is missing or empty, or when the first file cannot be
     * deserialized. listFiles gives no fixed order, so the result is predictable only while the
     * folder holds a single file.
     */
    private static TestParamModle readFirstParamIn(String dirPath) {
        File directory = new File(dirPath);
        if (!directory.exists()) {
            return null;
        }
        File[] files = directory.listFiles();
        if (files.length == 0) {
            return null;
        }
        TestParamModle params = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(files[0]));
            params = (TestParamModle) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ois);
        }
        return params;
    }

    /**
     * Looks in the site's test-data folder for the exact name "<stakes>.ptd", so stakes "8"
     * matches only "8.ptd". A missing or empty folder counts as no file.
     */
    public static boolean hasDataFile(String constructSite, String stakes) {
        List<File> files = listFilesIn(constructSite);
        if (files == null)
            return false;
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if (file.getName().equals(stakes + ".ptd"))
                return true;
        }
        return false;
    }

    /**
     * Reads the per-site copy written by saveParams. On any failure, including a missing file, the
     * passed-in params object is returned unchanged.
     */
    public static TestParamModle readParamFile(TestParamModle params) {
        String fileName = getParamDir(params) + File.separator + params.getConstructSite()
                + "-" + params.getStakes() + ".par";
        ObjectInputStream ois = null;
        TestParamModle param = params;
        try {
            ois = new ObjectInputStream(new FileInputStream(fileName));
            param = (TestParamModle) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ois);
        }
        return param;
    }

    /**
     * 从ois中读取length长的字节数据，继而流的文件指针指向length之后，方便后续操作
     */
    private static byte[] readBytes(DataInputStream ois, int length) throws IOException {
        // A negative length makes the array allocation throw, and readData's catch turns that into
        // the failure code.
        byte[] bytes = new byte[length];
        // a file that ends early throws EOFException
        ois.readFully(bytes);
        return bytes;
    }

    /**
     * Rebuilds a 1024-point trace in which x is the sample index 0..1023 and y is the stored int.
     * Points are appended, so the list should start empty.
     */
    private static void readPoints(DataInputStream ois, List<SamplingPoint> pointsList) throws IOException {
        for (int i = 0; i < 1024; i++) {
            SamplingPoint point = new SamplingPoint();
            point.setRealX(i);
            point.setRealY(ois.readInt());
            pointsList.add(point);
        }
    }

    /**
     * Fills mResult and params in place from a .ptd file, reading fields in writeData's exact
     * order. Fields the app does not keep are read and dropped only to advance the stream. Any
     * exception, such as a truncated file or unparsable text, ends the read with failedCode, and
     * the objects may then be partly filled. A null handler is allowed and suppresses messages.
     */
    public static void readData(File file, AnalysisMode mResult, TestParamModle params,//加载数据时会调用该方法
                                Handler handler, int successCode, int failedCode) {
        DataInputStream ois = null;
        try {
            ois = new DataInputStream(new FileInputStream(file));
            ois.readInt();//数据文件格式的标志
            ois.readInt();//软件的版本号
            ois.readFloat();//数据文件格式
            // The length prefix is read first, then that many bytes; the fixed source-company text
            // is consumed and discarded.
            readBytes(ois, ois.readInt());//公司名称读过算了
            params.setTestCompany(new String(readBytes(ois, ois.readInt()), "GBK"));
            params.setDetectors(new String(readBytes(ois, ois.readInt()), "GBK"));
            params.setRemark(new String(readBytes(ois, ois.readInt()), "GBK"));
            Calendar calendar = DateUtil.toCalendar(ois.readInt(), ois.readInt());
            params.setCalendar(calendar);
            params.setConstructSite(new String(readBytes(ois, ois.readInt()), "GBK"));
            params.setStakes(new String(readBytes(ois, ois.readInt()), "GBK"));
            Logger.debug("FileHelper", "桩号：" + params.getStakes());
            params.setPileLength(ois.readFloat());
            params.setWaveSpeed(ois.readFloat());
            params.setSamplingLength(ois.readShort());
            params.setSamplingInterval(ois.readInt());
            params.setTriggerThreshold(ois.readShort());
            params.setSensorType(ois.readShort());
            // The int after pile top is skipped, and the int after pile bottom is the gain.
            mResult.setPileTopTime(ois.readInt());//第一次捕获的桩顶的位置
            ois.readInt();//捕获的绝对误差小于0.005阈值的桩顶的位置
            mResult.setPileBottomTime(ois.readInt());
            params.setGainFactor(ois.readInt());//增益
            // These two ints and three bytes line up with the constant filler values writeData
            // stores at this position.
            ois.readInt();//低通滤波（int ）
            ois.readInt();//率
            ois.readByte();
            ois.readByte();
            ois.readByte();
            ois.readFloat();//无意义的桩顶，桩底
            ois.readFloat();
            // The cast drops any fraction. The list always gets one entry, which is -10 when
            // writeData stored its no-defect marker.
            List<Integer> defectTimes = new ArrayList<>();
            defectTimes.add((int)ois.readFloat());//否则缺陷
            mResult.setDefectTimes(defectTimes);
            ois.readInt();//缺陷1所在的位置
            ois.readFloat();//缺陷1的时间
            mResult.setLowPass(ois.readInt());
            ois.readFloat();//缺陷1的类型
            ois.readFloat();
            for (int i = 0; i < 9; i++) {
                ois.readShort();
            }
            ois.readByte();//可能不是统一，即删除统一之前的文件版本
            // Flags arrive in channel order; 0 means the channel block holds points and 1 means it
            // was written as zeros.
            List<Byte> hasDataList = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                hasDataList.add(ois.readByte());
            }
            mResult.setChannel1HasData(hasDataList.get(0));
            mResult.setChannel2HasData(hasDataList.get(1));
            mResult.setChannel3HasData(hasDataList.get(2));
            mResult.setChannel4HasData(hasDataList.get(3));
            for (int i = 4; i < 9; i++) {
                ois.readByte();
            }
            for (int i = 0; i < 9; i++) {
                ois.readInt();
            }
            ois.readByte();//保存距离数据的标志位
            ois.readByte();//是否采用了优化方案

            ois.readByte();//是否用的高频版本
            // Reading inside the log call still advances the stream past the sensor byte. Removing
            // this log line would need a plain readByte in its place.
            Logger.debug("FileHelper", "sensor = " + ois.readByte());
            /*存入坐标*/
            double longitude = ois.readDouble();
            double latitude = ois.readDouble();
            params.setLongitude(longitude);
            params.setLatitude(latitude);
            Logger.debug("FileHelper", "longitude = " + longitude + "....." + "latitude = " + latitude);
            /*读入锤击波数据*/
            ois.readInt();
            ois.readInt();
            ois.readInt();
            params.setPileCategory(ois.readByte());
            int pileTypeLength = ois.readInt();
            String pileType = new String(readBytes(ois, pileTypeLength), "GBK");
            params.setPileType(pileType);
            Logger.debug("FileHelper", "pileType = " + pileType);
            int pileStrengthLength = ois.readInt();
            String pileStrength = new String(readBytes(ois, pileStrengthLength), "GBK");
            params.setPileStrength(pileStrength);
            Logger.debug("FileHelper", "pileStrength = " + pileStrength);
            int pileDiameterLength = ois.readInt();
            String diameterStr = new String(readBytes(ois, pileDiameterLength), "GBK");
            // The diameter was stored as the float's text, e.g. 500.0f as "500.0", and is parsed
            // back to a float. Unparsable text throws and fails the load.
            float pileDiameter = Float.parseFloat(diameterStr);
            params.setPileDiameter(pileDiameter);
            Logger.debug("FileHelper", "pileDiameter = " + diameterStr);
            int machineIdLength = ois.readInt();
            byte[] machineIdBytes = readBytes(ois, machineIdLength);
            String machineId = new String(machineIdBytes, "GBK");
            params.setMachineId(machineId);
            Logger.debug("FileHelper", "deviceNum = " + machineId + "");
            Logger.debug("FileHelper", "deviceNum的16进制：" + HexUtil.bytesToHex(machineIdBytes) + "");

            // Mirrors writeData's storeElements: it counts text bytes only, without their length
            // prefixes.
            int storedLength = pileTypeLength + pileStrengthLength + pileDiameterLength + machineIdLength;

            // The next int is either the serial's length prefix or, when no serial was written,
            // the first four filler bytes, each 1, which read as 0x01010101. In the second case
            // those four bytes count toward the 991, so the skip below still ends at the first
            // channel block.
            int key = ois.readInt();
            if (key == 0x01010101) {
                // 未写入序列号时，读到的是四个填充字节
                params.setSerialNum("0");
                storedLength += 4;
            } else {
                byte[] serialBytes = readBytes(ois, key);
                String serialNum = new String(serialBytes, "GBK");
                params.setSerialNum(serialNum);
                storedLength += key;
            }

            // With 12 text bytes and no serial, storedLength is 16, so 975 more bytes are skipped
            // after the four already read. That matches the 979 bytes writeData padded.
            for (int i = 0; i < 991 - storedLength; i++) {
                ois.readByte();
            }
            List<SamplingPoint> pointsOne = new ArrayList<>();
            // A channel marked empty is skipped rather than read, which leaves an empty list in
            // mResult instead of 1024 zero points.
            if (hasDataList.get(0) == 0) {//0表示有数据可读，1表示没有
                readPoints(ois, pointsOne);
            } else {
                ois.skip(1024 * 4);
            }
            mResult.setmPointsOne(pointsOne);
            List<SamplingPoint> pointsTwo = new ArrayList<>();
            if (hasDataList.get(1) == 0) {
                readPoints(ois, pointsTwo);
            } else {
                ois.skip(1024 * 4);
            }
            mResult.setmPointsTwo(pointsTwo);
            List<SamplingPoint> pointsThree = new ArrayList<>();
            if (hasDataList.get(2) == 0) {
                readPoints(ois, pointsThree);
            } else {
                ois.skip(1024 * 4);
            }
            mResult.setmPointsThree(pointsThree);
            List<SamplingPoint> pointsFour = new ArrayList<>();
            if (hasDataList.get(3) == 0) {
                readPoints(ois, pointsFour);
            } else {
                ois.skip(1024 * 4);
            }
            mResult.setmPointsFour(pointsFour);
            List<SamplingPoint> pointsComposite = new ArrayList<>();
            // The composite block is read without checking a flag because writeData always writes
            // it.
            readPoints(ois, pointsComposite);
            mResult.setmPointsComposite(pointsComposite);
            // Success is reported before the debug logging, so the handler may act on mResult
            // while this thread is still logging.
            if (handler != null)
                handler.sendEmptyMessage(successCode);
            Logger.debug("FileHelper", "pointsOne = " + pointsOne.toString());
            Logger.debug("FileHelper", "pointsTwo = " + pointsTwo.toString());
            Logger.debug("FileHelper", "pointsThree = " + pointsThree.toString());
            Logger.debug("FileHelper", "pointsFour = " + pointsFour.toString());
            Logger.debug("FileHelper", "pointsComposite = " + pointsComposite.toString());
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null)
                handler.sendEmptyMessage(failedCode);
        } finally {
            closeQuietly(ois);
        }
    }

    /**
     * Uses 15 and 16 as the success and failure message codes.
     */
    public static void loadDataAsync(final File file, final AnalysisMode mResult, final TestParamModle params,
                                     final Handler handler) {
        loadDataAsyncWithCodes(file, mResult, params, handler, 15, 16);
    }

    /**
     * Runs readData on ThreadPoolHelper.executor. mResult and params are filled on that worker
     * thread, so callers should wait for the handler message before using them.
     */
    public static void loadDataAsyncWithCodes(final File file, final AnalysisMode mResult, final TestParamModle params,
                                              final Handler handler, final int successCode, final int failedCode) {
        ThreadPoolHelper.executor.execute(new Runnable() {
            @Override
            public void run() {
                readData(file, mResult, params, handler, successCode, failedCode);
            }
        });
    }

    /**
     * Runs saveParams on the pool, so both copies and their messages happen off the caller's
     * thread.
     */
    public static void saveParamsAsync(final TestParamModle paramModle, final Handler handler) {//保存阅读模式下的参数时调用
        ThreadPoolHelper.executor.execute(new Runnable() {
            @Override
            public void run() {
                saveParams(paramModle, handler);
            }
        });
    }

    /**
     * Returns the entry in the test-data root whose name equals the text exactly. It returns null
     * when no entry matches or the root is missing or empty.
     */
    public static File findFileByName(String constructSite) {
        List<File> files = listTestDataFiles();
        if (files == null || files.size() == 0) {
            return null;
        }
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if (file.getName().equals(constructSite)) {
                return file;
            }
        }
        return null;
    }

    public static boolean isSdCardMounted() {
        // Only MEDIA_MOUNTED counts as mounted; a read-only mount reports false.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates the share folder on first use, so later calls find it already in place.
     */
    public static File getShareDir() {
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/exampleco/低应变桩基/分享";
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * file is the construction-site folder, and dirRecord is a record inside it, either a file or
     * a folder. For a plain file deleteContents does nothing and delete removes it. The stake is
     * the text before the first dot of dirRecord's name, so removing "8.ptd" in site "0" also
     * deletes "0-8.par".
     */
    public static void deleteRecord(File file, File dirRecord) {
        deleteContents(dirRecord);
        dirRecord.delete();
        String constructSite = file.getName();
        String stakes = getBaseName(dirRecord);
        File dirParams = new File(getParamDirPath(constructSite), constructSite + "-" + stakes
                + ".par");
        dirParams.delete();
    }

    /**
     * Removes the site's test-data folder and its parameter folder, which share the same folder
     * name. The copy in "最新的" is left in place.
     */
    public static void deleteFileAndParams(File file) {
        deleteContents(file);
        file.delete();
        File dirParams = new File(getParamDirPath(file.getName()));
        deleteContents(dirParams);
        dirParams.delete();
    }

    /**
     * Keeps the text before the first dot: "8.ptd" gives "8", "a.b.ptd" gives "a", and a name with
     * no dot comes back whole.
     */
    public static String getBaseName(File file) {
        return file.getName().split("\\.")[0];
    }

    /**
     * Uses the same split as getBaseName but returns "" for a null file or a blank name instead of
     * throwing.
     */
    public static String getBaseNameSafe(File file) {
        if (file == null)
            return "";
        String fileName = file.getName();
        if (FormatUtil.isBlank(fileName))
            return "";
        return fileName.split("\\.")[0];
    }

    /**
     * Each site has its own folder under the test-data root; saveDataAsync adds "<name>.ptd"
     * inside it.
     */
    public static String getTestDataPath(TestParamModle paramModle, String testDataName) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/exampleco/低应变桩基/测试数据"
                + File.separator + paramModle.getConstructSite();
    }

    public static String getParamDir(TestParamModle paramModle) {
        return getParamDirPath(paramModle.getConstructSite());
    }

    public static String getParamDirPath(String constructSite) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/exampleco/低应变桩基/参数"
                + File.separator + constructSite;
    }

    /**
     * One shared folder beside the per-site parameter folders; saveParams leaves exactly one file
     * in it.
     */
    public static String getLatestParamDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/exampleco/低应变桩基/参数"
                + File.separator + "最新的";
    }

    /**
     * 获取工程名list
     */
    public static List<File> listTestDataFiles() {
        // Returns null, not an empty list, when the root is missing, unlistable or empty, so
        // callers must check for null.
        File dirSource = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/exampleco/低应变桩基/测试数据");
        if (!dirSource.exists()) {
            return null;
        }
        File[] files = dirSource.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        List<File> data = new ArrayList<File>();
        for (int i = 0; i < files.length; i++) {
            data.add(files[i]);
        }
        return data;
    }

    /**
     * 获取施工现场下所有测试参数或数据文件
     */
    public static List<File> listFilesIn(String constructionSite) {
        // Also returns null when the site folder exists but is empty.
        File file = findFileByName(constructionSite);
        if (file == null) {
            return null;
        }
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        List<File> fileList = new ArrayList<File>();
        for (int i = 0; i < files.length; i++) {
            fileList.add(files[i]);
        }
        return fileList;
    }

    /**
     * Searches the site's test-data folder and keeps every name that contains the stake text
     * anywhere, so "8" matches "8.ptd" and also "18.ptd". It then returns the most recently
     * modified match, or null when none match.
     */
    public static File findLatestFile(TestParamModle paramModle) {
        List<File> allParams = listFilesIn(paramModle.getConstructSite());
        if (allParams == null) {
            return null;
        }
        List<File> specificParams = new ArrayList<>();
        for (int i = 0; i < allParams.size(); i++) {
            File file = allParams.get(i);
            String filename = file.getName();
            if (filename.contains(paramModle.getStakes())) {
                specificParams.add(file);
            }
        }
        // Sorts by descending lastModified. Files with equal times keep their listFiles order,
        // because Collections.sort is stable.
        Collections.sort(specificParams, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.lastModified() < rhs.lastModified()) {
                    return 1;
                } else if (lhs.lastModified() > rhs.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        if (specificParams.size() > 0) {
            return specificParams.get(0);
        }
        return null;
    }

    /**
     * Close failures are printed, not thrown, so a close in a finally block never hides the
     * exception that ended the try block.
     */
    public static void closeQuietly(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public static void legacyHook(String message) {
    }
}
