/*
 * Holds one pile test record as a serializable bean: test metadata, pile geometry and sampling
 * settings, four per-channel data strings plus a composite string, and per-channel Byte flags.
 * Every accessor reads or writes its field directly, with no validation, conversion or copying.
 * Equality and hashing use only the site name, pile number and user id, never id, so two records
 * for the same pile and user count as the same record. toString renders most fields into one line.
 * Only defectTime, calculateMode and isPrint start with non-null values; every other field stays
 * null until its setter is called.
 */
package com.example.domain.xyc;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class TestData implements Serializable
{
    /**
     * Fixed at 1 so that streams written before a field is added or removed still deserialize.
     * Without it, Java derives the UID from the class shape and rejects such older streams.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Not used by equals or hashCode. Records with ids 1 and 2 but the same site, pile number and
     * user compare equal.
     */
    private Long id;
    private String testCompany;
    private String testPerson;
    private String remarks;
    private Date testTime;//试验时间
    private String constructSite;   //工地
    private String pileNum;//桩号

    private Float pileLen;
    private Float waveSpeed;
    private Short samplingLen;   //采样长度
    private Integer samplingInterval;  //采样间隔时间

    private Short triggerThreshold;//触发阈值
    private Short sensorType;   //传感器类型
    private Integer pileTopTime;//浅部零点
    private Integer pileBottomTime;//深部零点
    private Integer gainFactor;     //增益系数
    
    /**
     * Starts at -10 rather than null. A record whose setDefectTime was never called still returns
     * -10 from getDefectTime and shows it in toString.
     */
    private Integer defectTime=-10;
    private String defectDesc;
    private String defectDegree;

    private Integer lowPass;
   /**
    * The four HasData flags start null, and the class only stores whatever Byte is set; it assigns
    * no meaning to their values.
    */
   private Byte channel1HasData;//是否包含有效数据
    private Byte channel2HasData;//是否包含有效数据
    private Byte channel3HasData;//是否包含有效数据
    private Byte channel4HasData;//是否包含有效数据
    private Byte isReverse;//极性反转
    private Byte isIntegral;//是否为积分值
    private Double longitude;

    private Double latitude;
    private String pileType;//桩类型
    private Float pileDiameter;//桩径直径
    private Byte pileCategory;//桩分类
    private String machineId;
    private String pileStrength;
    private Long constructSiteId;
    private Long userId;
    private Date uploadTime;
    /**
     * Starts at 0 instead of null, though setCalculateMode can still replace it with null.
     */
    private Byte calculateMode=0;//检测模式

    //测试数据
    private String  channel1Data;
    /**
     * Each channel's samples are held as one String whose format is decided by the code that fills
     * it. toString embeds these strings in full, so its output grows with the sample data.
     */
    private String channel2Data;
    private String channel3Data;
    private String channel4Data;
    /**
     * Stored independently of the four channel strings; nothing here derives it from them, it only
     * changes through setChannelCompositeData.
     */
    private String channelCompositeData;

   /**
    * Like the HasData flags, the four composite flags start null, and toString leaves them out.
    */
   private Byte channel1ParticipateInComposite;//通过该字段，判断通道对应数据是否参与成像
    private Byte channel2ParticipateInComposite;//通过该字段，判断通道对应数据是否参与成像
    private Byte channel3ParticipateInComposite;//通过该字段，判断通道对应数据是否参与成像
    private Byte channel4ParticipateInComposite;//通过该字段，判断通道对应数据是否参与成像
  /**
   * Starts at 0 like calculateMode, so getIsPrint returns 0 until a setter changes it.
   */
  private Byte isPrint=0;//是否打印
  /**
   * Left out of both toString and the equality fields.
   */
  private String serialNum;

private String fileName;

   
   /**
    * Every field keeps its declared initial value: defectTime -10, calculateMode 0, isPrint 0 and
    * all others null. constructSite, pileNum and userId must be set before equals is called on
    * this object.
    */
   public TestData() {		
	   
   	}
   /**
    * Returns false for null or for any object that is not a TestData or subclass. Otherwise it
    * requires constructSite and pileNum to match by String.equals and userId to match by
    * Long.compareTo. This object's three key fields and the other object's userId must be
    * non-null, because each is dereferenced. A null constructSite or pileNum on the other side
    * only yields false. Example: site "A", pile "12", user 5 equals site "A", pile "12", user 5,
    * whatever their ids, remarks or channel data.
    */
   @Override
       public boolean equals(Object obj)
       {
           if(obj==null)
           {
               return false;
           }
            if(!(obj instanceof TestData))
            {
                 return false;   
            }
           
            TestData other =(TestData)obj;
            return constructSite.equals(other.constructSite)&&pileNum.equals(other.pileNum)&&userId.compareTo(other.userId)==0;
       }
   /**
    * Hashes the same three fields that equals compares, so equal records share a hash and work as
    * HashMap keys or HashSet elements. Objects.hash accepts nulls here. If any of the three
    * changes through its setter while the record sits in such a collection, lookups no longer find
    * it.
    */
   @Override
       public int hashCode()
       {
           return Objects.hash(constructSite, pileNum, userId);
       }
   public Byte getCalculateMode()
   {
    return calculateMode;
   }
   public String getChannel1Data()
   {
    return channel1Data;
   }
   public Byte getChannel1HasData()
   {
    return channel1HasData;
   }
   public Byte getChannel1ParticipateInComposite()
   {
    return channel1ParticipateInComposite;
   }
   public String getChannel2Data()
   {
    return channel2Data;
   }
   public Byte getChannel2HasData()
   {
    return channel2HasData;
   }
   public Byte getChannel2ParticipateInComposite()
   {
    return channel2ParticipateInComposite;
   }
   public String getChannel3Data()
   {
    return channel3Data;
   }
   public Byte getChannel3HasData()
   {
    return channel3HasData;
   }
   public Byte getChannel3ParticipateInComposite()
   {
    return channel3ParticipateInComposite;
   }
   public String getChannel4Data()
   {
    return channel4Data;
   }
   public Byte getChannel4HasData()
   {
    return channel4HasData;
   }
   public Byte getChannel4ParticipateInComposite()
   {
    return channel4ParticipateInComposite;
   }
   public String getChannelCompositeData()
   {
     return channelCompositeData;
   }
   public String getConstructSite()
   {
    return constructSite;
   }
public Long getConstructSiteId()
{
    return constructSiteId;
}
public String getDefectDegree()
{
    return defectDegree;
}
public String getDefectDesc()
{
    return defectDesc;
}
/**
 * Returns -10 when setDefectTime has never been called, and null only if null was set explicitly.
 */
public Integer getDefectTime()
{
    return defectTime;
}

public String getFileName() {
	return fileName;
}

public Integer getGainFactor()
{
    return gainFactor;
}
 public Long getId()
 {
  return id;
 }

public Byte getIsIntegral()
{
    return isIntegral;
}
public Byte getIsPrint()
{
    return isPrint;
}

public Byte getIsReverse()
{
    return isReverse;
}

   public Double getLatitude()
{
    return latitude;
}
   public Double getLongitude()
   {
    return longitude;
}
   public Integer getLowPass() 
   {
         return lowPass;
   }
public String getMachineId() 
{
        return machineId;
}
public Integer getPileBottomTime() 
{
    return pileBottomTime;
}
   public Byte getPileCategory() 
   {
        return pileCategory;
   }
   public Float getPileDiameter() 
   {
        return pileDiameter;
   }
public Float getPileLen()
{
    return pileLen;
}
   public String getPileNum()
   {
    return pileNum;
   }

public String getPileStrength()
{
    return pileStrength;
}
   public Integer getPileTopTime()
   {
    return pileTopTime;
   }
public String getPileType()
{
    return pileType;
}
public String getRemarks()
{
    return remarks;
}
public Integer getSamplingInterval()
{
    return samplingInterval;
}
public Short getSamplingLen()
{
    return samplingLen;
}

public Short getSensorType() 
{
    return sensorType;
}
   public String getSerialNum()
   {
    return serialNum;
   }
public String getTestCompany()
{
    return testCompany;
}
   public String getTestPerson()
   {
    return testPerson;
   }
/**
 * Returns the stored Date object itself, so mutating the result changes this record's test time.
 */
public Date getTestTime()
{
    return testTime;
}

public Short getTriggerThreshold()
{
    return triggerThreshold;
}

    /**
     * Like getTestTime, returns the stored Date reference rather than a copy.
     */
    public Date getUploadTime()
    {
        return uploadTime;
    }
     public Long getUserId()
     {
      return userId;
     }
public Float getWaveSpeed() 
{
    return waveSpeed;
}

       /**
        * Accepts null, which replaces the initial 0.
        */
       public void setCalculateMode(Byte mode)
       {
        this.calculateMode=mode;
       }
       public void setChannel1Data(String channel1Data)
       {
        this.channel1Data = channel1Data;
       }

public void setChannel1HasData(Byte channel1HasData) 
{
    this.channel1HasData = channel1HasData;
}
public void setChannel1ParticipateInComposite(Byte channel1ParticipateInComposite)
{
    this.channel1ParticipateInComposite = channel1ParticipateInComposite;
}

 public void setChannel2Data(String channel2Data)
 {
  this.channel2Data = channel2Data;
 }

public void setChannel2HasData(Byte channel2HasData)
{
    this.channel2HasData = channel2HasData;
}
public void setChannel2ParticipateInComposite(Byte channel2ParticipateInComposite)
{
    this.channel2ParticipateInComposite = channel2ParticipateInComposite;
}

  public void setChannel3Data(String channel3Data)
  {
   this.channel3Data = channel3Data;
  }

public void setChannel3HasData(Byte channel3HasData)
{
    this.channel3HasData = channel3HasData;
}
public void setChannel3ParticipateInComposite(Byte channel3ParticipateInComposite)
{
    this.channel3ParticipateInComposite = channel3ParticipateInComposite;
}

  public void setChannel4Data(String channel4Data)
  {
   this.channel4Data = channel4Data;
  }

public void setChannel4HasData(Byte channel4HasData)
{
    this.channel4HasData = channel4HasData;
}
public void setChannel4ParticipateInComposite(Byte channel4ParticipateInComposite) 
{
    this.channel4ParticipateInComposite = channel4ParticipateInComposite;
}
   public void setChannelCompositeData(String channelCompositeData)
    {
        this.channelCompositeData = channelCompositeData;
    }

  /**
   * constructSite is one of the three equality fields. Set it before the record goes into a
   * hash-based collection, because changing it alters equals and hashCode.
   */
  public void setConstructSite(String constructSite)
  {
   this.constructSite = constructSite;
  }

public void setConstructSiteId(Long constructSiteId)
{
    this.constructSiteId = constructSiteId;
}
public void setDefectDegree(String defectDegree)
{
    this.defectDegree = defectDegree;
}
public void setDefectDesc(String defectDesc)
{
    this.defectDesc = defectDesc;
}
/**
 * Replaces the -10 initial value. Null is accepted and then appears as null in toString.
 */
public void setDefectTime(Integer defectTime)
{
    this.defectTime = defectTime;
}

public void setFileName(String fileName) {
	this.fileName = fileName;
}

public void setGainFactor(Integer gainFactor)
{
    this.gainFactor = gainFactor;
}

public void setId(Long id)
   {
    this.id = id;
   }

public void setIsIntegral(Byte isIntegral)
{
    this.isIntegral = isIntegral;
}

        public void setIsPrint(Byte isPrint)
        {
            this.isPrint = isPrint;
        }
public void setIsReverse(Byte isReverse)
{
    this.isReverse = isReverse;
}
public void setLatitude(Double latitude)
{
    this.latitude = latitude;
}
public void setLongitude(Double longitude)
{
    this.longitude = longitude;
}
public void setLowPass(Integer lowPass)
{
    this.lowPass = lowPass;
}
       public void setMachineId(String machineId)
        {
        this.machineId = machineId;
        }
public void setPileBottomTime(Integer pileBottomTime)
{
    this.pileBottomTime = pileBottomTime;
}
   public void setPileCategory(Byte pileCategory)
   {
           this.pileCategory = pileCategory;
   }
   public void setPileDiameter(Float pileDiameter)
            {
        this.pileDiameter = pileDiameter;
        }

public void setPileLen(Float pileLen)
{
    this.pileLen = pileLen;
}
   /**
    * pileNum is an equality field, like constructSite. Changing it after the record is stored in a
    * HashSet or HashMap moves it to a different hash.
    */
   public void setPileNum(String pileNum)
    {
     this.pileNum = pileNum;
  }

public void setPileStrength(String pileStrength)
{
    this.pileStrength = pileStrength;
}
  public void setPileTopTime(Integer pileTopTime)
  {
   this.pileTopTime = pileTopTime;
  }
public void setPileType(String pileType)
{
    this.pileType = pileType;
}
public void setRemarks(String remarks)
{
    this.remarks = remarks;
}
public void setSamplingInterval(Integer samplingInterval)
{
    this.samplingInterval = samplingInterval;
}
public void setSamplingLen(Short samplingLen)
{
    this.samplingLen = samplingLen;
}
public void setSensorType(Short sensorType) {
	this.sensorType = sensorType;
}
   public void setSerialNum(String serialNum)
           {
        this.serialNum = serialNum;
        }
public void setTestCompany(String testCompany)
{
    this.testCompany = testCompany;
}
           public void setTestPerson(String testPerson)
           {
            this.testPerson = testPerson;
           }
/**
 * Stores the caller's Date object, not a copy, so later changes the caller makes to that Date show
 * up in this record.
 */
public void setTestTime(Date testTime)
{
    this.testTime = testTime;
}
public void setTriggerThreshold(Short triggerThreshold) {
	this.triggerThreshold = triggerThreshold;
}
           /**
            * Keeps the given Date reference as-is, the same as setTestTime.
            */
           public void setUploadTime(Date uploadTime)
           {
               this.uploadTime = uploadTime;
           }
             /**
              * userId is the third equality field. It also needs a non-null value before equals
              * runs, since compareTo is called on it.
              */
             public void setUserId(Long userId)
             {
              this.userId = userId;
             }
public void setWaveSpeed(Float waveSpeed)
{
    this.waveSpeed = waveSpeed;
}
           
       /**
        * Builds a single line with most fields and wraps String fields in single quotes, so a null
        * string prints as 'null'. pileCategory, uploadTime, serialNum and the four
        * ParticipateInComposite flags are not included.
        */
       @Override
    public String toString()
    {
    	return "TestData{"+
    			"id="+id+
    			", testCompany='" + testCompany + '\'' +
                 ", testPerson='" + testPerson + '\'' +
                 ", remarks='" + remarks + '\'' +
                 ", testTime=" + testTime +
                 ", constructSite='" + constructSite + '\'' +
                 ", pileNum='" + pileNum + '\'' +
                 ", pileLen=" + pileLen +
                 ", waveSpeed=" + waveSpeed +
                 ", samplingLen=" + samplingLen +
                 ", samplingInterval=" + samplingInterval +
                 ", triggerThreshold=" + triggerThreshold +
                 ", sensorType=" + sensorType +
                 ", pileTopTime=" + pileTopTime +
                 ", pileBottomTime=" + pileBottomTime +
                 ", gainFactor=" + gainFactor +
                 ", defectTime=" + defectTime +
                 ", defectDesc='" + defectDesc + '\'' +
                 ", defectDegree='" + defectDegree + '\'' +
                 ", lowPass=" + lowPass +
                 ", channel1HasData=" + channel1HasData +
                 ", channel2HasData=" + channel2HasData +
                 ", channel3HasData=" + channel3HasData +
                 ", channel4HasData=" + channel4HasData +
                 ", isReverse=" + isReverse +
                 ", isIntegral=" + isIntegral +
                 ", longitude=" + longitude +
                 ", latitude=" + latitude +
                 ", pileType='" + pileType + '\'' +
                 ", pileStrength='" + pileStrength + '\'' +
                 ", pileDiameter=" + pileDiameter +
                 ", machineId='" + machineId + '\'' +
                 ", channel1Data='" + channel1Data + '\'' +
                 ", channel2Data='" + channel2Data + '\'' +
                 ", channel3Data='" + channel3Data + '\'' +
                 ", channel4Data='" + channel4Data + '\'' +
                 ", channelCompositeData='" + channelCompositeData + '\'' +
                 ", userId=" + userId +
                 ", constructSiteId=" + constructSiteId +
                 ", calculateMode=" + calculateMode +
                 ", isPrint=" + isPrint +
                 ",fileName="+fileName+
                 '}';
    }
}
