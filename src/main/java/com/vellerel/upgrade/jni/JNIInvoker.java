/*
 * Wraps a native upgrade library that is loaded when the class initializes. Each upgrade call is
 * guarded by a static busy flag and runs under a partial wake lock. The native side reports back
 * through callback, which stores the raw message and parses "phase@percent" strings into phase and
 * progress for callers to poll. getVersion joins the Java version string with the native library
 * version.
 */
package com.vellerel.upgrade.jni;

import android.content.Context;

import com.vellerel.upgrade.utils.Helpers;

import java.io.UnsupportedEncodingException;

public class JNIInvoker {
	
	   /**
	    * Static, so every instance shares it: while it is false, another upgrade call returns null
	    * without entering native code.
	    */
	   private static boolean isUpdateComplete=true;
	   private String strback="";
	   private int   progress=0;
	   private String strVersion="V1.0.7 Build20170817";
	   private int phase=0;
	   
       enum CALLBACK_TYPE_LIST {
    	
    	  CALLBACK_TYPE_PREPARE,
          CALLBACK_TYPE_READFILE,
          CALLBACK_TYPE_SAVEFILE,
          CALLBACK_TYPE_SAVEBREAK
                
        }
       
	      public void clearStrback(){
	    	  strback="";


	      }
	      
	      public String getStrBack(){
		    	  return strback ;


		      }
          public int getPhase(){
	    	  return phase ;


	      }
    
	      
	      public int   getProgress() {
			return progress;
		}
	
       // Native side reports either plain text or "phase@percent" progress updates
       public    int callback(String strvalue) {
    	   
    	   strback=strvalue;

    	   // Text without '@' is treated as a message. For example, "3@45" sets phase to 3 and
    	   // progress to 45; other phases leave progress at its last value.
    	   int iPos=strvalue.indexOf('@');
    	   if(iPos < 0)
    	   {
    		   try {
				// Reinterprets the GBK bytes as UTF-8 for printing only; strback keeps the
				// unconverted text.
				strvalue=new String(strvalue.getBytes("GBK"),"utf-8");
			} catch (UnsupportedEncodingException e) {	
				e.printStackTrace();
			}
    		 System.out.println(strvalue);
    	   }else
    	   {
    		   // A non-numeric part makes parseInt throw NumberFormatException out of callback.
    		   int tmpPhase = Integer.parseInt(strvalue.substring(0,iPos));
    		   int iPercent = Integer.parseInt(strvalue.substring(iPos+1));
    		   System.out.println("Phase="+tmpPhase+", percent="+iPercent);
    		   phase=tmpPhase;
    		   if (phase==3) progress=iPercent;

    	   }
    
    	
   		return 0;
   	}

    public String  getVersion(){
        String strVer="jar version:"+strVersion+"\r\n";
        strVer=strVer+"lib version:"+getLibVersion()+"\r\n"; 
        return  strVer; 
    	}
    
	
     public  native boolean getUpgradeResult(boolean[]retValues,boolean[] retNotify);
         
     private  native String upgrade(String filelist, byte[] retList);
     
     private  native String upgradeLV2(int period, String filelist, byte[] retList);
     public  native String getLibVersion(); 
     static {

    	  System.loadLibrary("NativeDown");
	
        }		
     
     public String upgrade(Context mContext, String filelist, byte[] retList)
	   {
		   String retUpgrade=null;
		   if(isUpdateComplete)
		   {
		       isUpdateComplete=false;
               Helpers.getWakeLock(mContext);
		       try {
		       // The finally block releases the wake lock and resets the busy flag even when the
		       // native call throws.
		       retUpgrade=upgrade(filelist,retList);		  
		       } finally {
			   Helpers.reaseWakeLock();
		       isUpdateComplete=true;
		       }
			}

		   // Null when another upgrade was already running.
		   return retUpgrade;
	   }	   
	   public String upgradeLV2(Context mContext, int period, String filelist, byte[] retList)
	   {
		   String retUpgrade=null;
		   if(isUpdateComplete)
		   {
		       isUpdateComplete=false;
			   Helpers.getWakeLock(mContext);
			   
		       try {
		       retUpgrade=upgradeLV2(period,filelist,retList);
		       } finally {
			   Helpers.reaseWakeLock();
		       isUpdateComplete=true;
		       }
			}

		   return retUpgrade;
	   }
}
