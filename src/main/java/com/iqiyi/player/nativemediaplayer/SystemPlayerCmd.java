/*
 * Lists twelve command codes, each with a fixed int value, and maps an int back to its constant,
 * with any value outside 0 to 11 falling back to SYS_Cmd_Unknown.
 */
package com.iqiyi.player.nativemediaplayer;

public enum SystemPlayerCmd
{
  SYS_Cmd_Unknown(0),  SYS_Cmd_ReadyToStart(1),  SYS_Cmd_Started(2),  SYS_Cmd_Paused(3),  SYS_Cmd_Resumed(4),  SYS_Cmd_Seeked(5),  SYS_Cmd_PlayEnd(6),  SYS_Cmd_Stopped(7),  SYS_Cmd_BufferingBegin(8),  SYS_Cmd_BufferingEnd(9),  SYS_Cmd_BufferingCompleted(10),  SYS_Cmd_OnError(11);
  
  private final int value;
  
  public int getValue()
  {
    return this.value;
  }
  
  private SystemPlayerCmd(int value)
  {
    this.value = value;
  }
  
  /**
   * For example, 7 returns SYS_Cmd_Stopped, while 12 or -1 reach the final return and give
   * SYS_Cmd_Unknown; for 0 through 11 this is the inverse of getValue.
   */
  public static SystemPlayerCmd getObjectByValue(int value)
  {
    switch (value)
    {
    case 0: 
      return SYS_Cmd_Unknown;
    case 1: 
      return SYS_Cmd_ReadyToStart;
    case 2: 
      return SYS_Cmd_Started;
    case 3: 
      return SYS_Cmd_Paused;
    case 4: 
      return SYS_Cmd_Resumed;
    case 5: 
      return SYS_Cmd_Seeked;
    case 6: 
      return SYS_Cmd_PlayEnd;
    case 7: 
      return SYS_Cmd_Stopped;
    case 8: 
      return SYS_Cmd_BufferingBegin;
    case 9: 
      return SYS_Cmd_BufferingEnd;
    case 10: 
      return SYS_Cmd_BufferingCompleted;
    case 11: 
      return SYS_Cmd_OnError;
    }
    return SYS_Cmd_Unknown;
  }
}
