/*
 * Turns a numeric result code into a Chinese message, and codes outside the table give an empty
 * string. UploadService uses it for reply codes, for -1 when no reply body could be read, and for
 * 1 on a duplicate upload.
 */
package app.upload.changchun;

public class ErrorMessages
  {
    public String describeError(int code)
      {
        String rtn = "";
        // Negative codes are failures and 1 is the duplicate case. Code 0, which UploadService
        // checks as success, has no entry.
        switch (code)
          {
            case -1:
              rtn = "未知错误";
              break;
            case -1001:
              rtn = "参数错误";
              break;
            case -1002:
              rtn = "设备备案错误";
              break;
            case -1003:
              rtn = "流水号错误";
              break;
            case -2001:
              rtn = "数据无效";
              break;
            case -2002:
              rtn = "试验记录ID不存在";
              break;
            case -2003:
              rtn = "试验记录ID非法调用";
              break;
            case -2004:
              rtn = "不支持的文件格式";
              break;
            case -2005:
              rtn = "文件大小超出限制";
              break;
            case -7:
              rtn = "APP时间与系统时间相差超过10分钟";
              break;
            case -6:
              rtn = "禁止上传";
              break;
            case -5:
              rtn = "设备验证失败";
              break;
            case -4:
              rtn = "检测单位验证失败";
              break;
            case -3:
              rtn = "app验证失败";
              break;
            case -2:
              rtn = "令牌验证失败";
              break;
            case 1:
              rtn = "数据重复";
              break;
          }
        return rtn;
      }
  }
