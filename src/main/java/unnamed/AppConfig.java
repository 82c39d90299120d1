/*
 * Holds the application's global settings as static fields and provides static helpers used across
 * the program. It loads application properties, the profile and an RSA public key, and stores
 * server response records either permanently or as tagged transient records, optionally on a
 * background runner. It patches stored screen content with item diffs and offers text, date and
 * font utilities for the canvas UI. Content is looked up in a record store under hashKey(id),
 * falling back to a bundled ".cnt" resource. Stored content lists keep a grid of TLV-encoded rows
 * at element 3, read through WidgetFactory.readChild; updateScreenItem, getContentSection and
 * storeRecord all rely on that layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class AppConfig{
    /**
     * Key code treated as the clear key; loadSettings assigns -8 to it again.
     */
    public static int clearKeyCode=-8;
    /**
     * Device request base path without a scheme; loadSettings reassigns the same value, as it does
     * for udlUrl.
     */
    public static String deviceBaseUrl="mobile.bank.example/tp300/tpdevice/";
    public static String udlUrl="http://mobile.bank.example/udl";
    public static String deviceSoftwareClass="";
    public static int platformVersion;
    /**
     * Starts at 7, but loadSettings raises it to 16.
     */
    public static int gridLabelLength=7;
    public static boolean navigationEnabled=true;
    public static int maxAlerts=5;
    public static byte backgroundAlignment=4;
    /**
     * Set by loadProfile from the flag in the GPRS record: 1 gives true, any other value false.
     */
    public static boolean plainHttp=false;
    /**
     * Index inside a decoded grid row where that row's child item list lives; updateScreenItem
     * reads and creates the list here.
     */
    public static int contentSlot=2;
    /**
     * Applies one item diff to a stored content record and writes the record back. The diff is
     * [list type, store name, record key, row slot, item, mode], with an optional seventh element
     * giving an insert index. Mode 0 inserts or upserts the item, mode 1 removes the item with the
     * same detachedItemPk, and mode 2 replaces it in place. Returns the removed item's former
     * index for mode 1, and -1 in every other case, including when no content exists.
     */
    public static int updateScreenItem(DataList diff){
       int position=-1;
       short listType=diff.getShort(0);
       String tableName=diff.getString(1);
       String keyName=diff.getString(2);
       short slot=diff.getShort(3);
       DataList item=diff.getList(4);
       short mode=diff.getShort(5);
       int index=-1;
       if(diff.size() ==7){
           index=diff.getInt(6);
       }
       DataList diffResponse;

        // The stored record is replaced by the bundled resource only when the whole store holds no
        // records, not merely when this key is missing.
        diffResponse=RecordStoreManager.loadRecord(tableName, hashKey(keyName));
        int tableSize= RecordStoreManager.countRecords(tableName);
        if(tableSize==0) diffResponse=loadContent(tableName,keyName);
        if(diffResponse==null) return -1;
       // Element 3 is the grid; the row at the slot is decoded, and an empty or missing child list
       // is replaced by a fresh one so that later inserts have a target.
       DataList grid=diffResponse.getList(3);
       DataList data=WidgetFactory.readChild(slot,grid);
       DataList children;
       if ((children=data.getList(contentSlot))==null || children.size()==0){
           children=new DataList();
           data.setElementAt(children,contentSlot);
       }
       grid.setElementAt(data,slot);
       // Items are matched on the "detachedItemPk" attribute in their attribute table at element
       // 3.
       String pk =(String) item.getTable(3).get("detachedItemPk");
       switch(mode){

            case 2:
               if(indexOfItem(children,pk)!=-1) children.setElementAt(item,indexOfItem(children,pk));
               break;

            case 1: {
              // The last remaining child is about to go, so an empty row text field gets a
              // placeholder message. That field is element 3 for list type 0 and element 0
              // otherwise.
              if(children.size()==1){
                   int a=0;
                   if(listType==0) a=3;
                   if(data.elementAt(a)==null || ((String)data.elementAt(a)).length()==0)
                       data.setElementAt("You have not added any services, please select 'more services' from menu to add services.",a);
              }
              int found=indexOfItem(children,pk);
              if(found!=-1) children.removeElementAt(found);
              // Stays -1 when no child matched, so the caller can tell a miss from a removal at
              // index 0.
              position=found;
              break;
            }

           case 0: {

               // An explicit index from a seven-element diff wins: the item is inserted there
               // without checking for an existing item with the same key.
               if(index!=-1){
                   children.insertElementAt(item,index);
                   break;
               }
               int found=indexOfItem(children,pk);
               if(found!=-1) {
                   children.setElementAt(item,found);
                }else
               children.addElement(item);
               break;
           }
       }
       // The row is re-encoded so the grid again holds TLV bytes, as readChild expects, and the
       // whole record is replaced under the same hashed key.
       grid.setElementAt(TlvCodec.encode(data),slot);
        diffResponse.setElementAt(grid,3);
        RecordStoreManager.replaceRecords(tableName,hashKey(keyName),diffResponse);
          return position;
    }
    /**
     * Linear search returning the first child whose detachedItemPk equals pk, or -1. Every child
     * must carry that attribute, because equals is called on its value.
     */
    private static int indexOfItem(DataList item,String pk){
         for(int a=0;a<item.size();a++){
                Hashtable itemAttr=item.getList(a).getTable(3);
                if (itemAttr.get("detachedItemPk").equals(pk)) return a;
         }
         return -1;
    }
    /**
     * Returns the child list (element 2) of grid row `section` from the stored record, or from the
     * bundled resource when nothing is stored. Returns null when neither source exists or the
     * record has no grid.
     */
    public static DataList getContentSection(String contentName,String contentId,int section){
      DataList content=null;
      content=RecordStoreManager.loadRecord(contentName, AppConfig.hashKey(contentId));
      if(content== null && (content=AppConfig.loadContent(contentName,contentId))==null) return null;
      DataList grid;
      grid=content.getList(3);
      if (grid==null) return null;
      DataList row=WidgetFactory.readChild(section,grid);
      return row.getList(2);
    }
    /**
     * Sets usePki from the usePkiDefault string, then loads the profile, the public key and the
     * platform name. The home-screen content type, id and content index come from application
     * properties. A missing property makes trim throw; that exception is swallowed, so the
     * remaining ServiceActionHandler fields keep their previous values.
     */
    public static void initialize(){
        if(usePkiDefault.equals("true")) usePki=true;
        else usePki=false;
        loadProfile();
        loadPublicKey();
        platformName=getPlatform();
        try{
            ServiceActionHandler.existingServiceType=getProperty("homescreencontenttype").trim();
            ServiceActionHandler.existingServiceId=getProperty("homescreencontentid").trim();
             ServiceActionHandler.serviceVersion=getProperty("dsdcontentindex").trim();
            }catch(Exception e){

          }
    }
    /**
     * May return null when the platform property is not defined.
     */
    private static String getPlatform(){
       String plat=null;

            plat=System.getProperty("microedition.platform");
            return plat;
       }
    /**
     * Reads a JAD or manifest attribute through the running MIDlet; AppMidlet.instance must
     * already be set, and absent attributes give null.
     */
    public static String getProperty(String property){
        return AppMidlet.instance.getAppProperty(property);
    }
    public static int spareCounter;
    /**
     * Makes String.hashCode non-negative by negating negative values. Strings whose hash codes
     * differ only in sign therefore share a key, for example hashes -5 and 5 both give 5. Widening
     * to long before negating turns Integer.MIN_VALUE into 2147483648 rather than leaving it
     * negative.
     */
    public static long hashKey(String key){
                    long code=key.hashCode();
                    if(code<0L) return -code;
                    return code;
    }
    /**
     * loadSettings prepends catalogPrefix and "-", so a prefix "shop" gives "shop-startup"; each
     * call to loadSettings prepends again.
     */
    public static String startupName="startup";
    public static int maxRetries=5;
    /**
     * userId is parsed only when present. MIDlet-Version and Platform-Version must exist, since
     * trim and parseInt throw on null. versionTag joins them, so platform 3 and version "1.2" give
     * "3-1.2".
     */
    public static void loadAppProperties(){
        String id;
        if((id=getProperty("userId"))!=null) userId=Long.parseLong(id);
        applicationId=getProperty("ApplicationId");
        midletVersion=getProperty("MIDlet-Version").trim();
        deviceSoftwareClass=getProperty("DeviceSoftwareClass");
        platformVersion= Integer.parseInt(getProperty("Platform-Version"));
        versionTag=platformVersion +"-"+midletVersion;
        getProperty("smsDSCConstant");
    }
    /**
     * On first run, when no key store exists, builds the key from bundled modulus, exponent and
     * key-id resources and persists them. Later runs rebuild the key from record 1000 laid out as
     * [id, modulus, exponent]. Resource I/O errors become ServiceException 301.
     */
    private static void loadPublicKey() {
        if(!RecordStoreManager.storeExists("public_key_profile_store")) {
            try{
                byte[] mod=readResource("/rsapublickey.mod");
                byte[] exp=readResource("/rsapublickey.exp");
                publicKey=new WscPublicKey(mod,exp);
                ByteArrayInputStream is=new ByteArrayInputStream(readResource("/keyid.dat"));
                DataInputStream dis=new DataInputStream(is);
                publicKeyId=dis.readUTF();
                savePublicKey( mod, exp, publicKeyId);
            }catch(IOException e){
                         throw new ServiceException(301L,e.getMessage(),1);
               }
        }
       else{
            DataList list=RecordStoreManager.loadRecord("public_key_profile_store", 1000L);
            byte[] mod=list.getBytes(1);
            byte[] exp=list.getBytes(2);
            publicKeyId=list.getString(0);
            publicKey=new WscPublicKey(mod,exp);
        }
    }
    /**
     * Writes [id, modulus, exponent] at record 1000, the same layout loadPublicKey reads back.
     */
    private static void savePublicKey(byte[] mod ,byte[] exp,String pKeyId){
        DataList list=new DataList();
        list.addElement(pKeyId);
        list.addElement(mod);
        list.addElement(exp);
          RecordStoreManager.replaceRecords("public_key_profile_store",1000L,list);
    }
    /**
     * Element 1 of key holds AES-encrypted TLV bytes of [modulus, exponent], and element 0 holds
     * the key id. After decryption the caller's list is rewritten in place into the stored layout
     * [id, modulus, exponent] and saved as record 1000. A null key changes nothing.
     */
    public static void rotatePublicKey(DataList key,byte[] masterKey){
        if(key!=null){
           DataList decryptKey = TlvCodec.decode(CryptoUtil.aesDecrypt(key.getBytes(1), masterKey));
           byte[] mod=decryptKey.getBytes(0);
           byte[] exp=decryptKey.getBytes(1);
           publicKey=new WscPublicKey(mod,exp);
           publicKeyId=key.getString(0);
           key.setElementAt(mod,1);
           key.addElement(exp);
           RecordStoreManager.replaceRecords("public_key_profile_store",1000L,key);
        }
    }
    /**
     * Profile name and user agent always come from properties. The GPRS record is optional: any
     * failure reading it leaves gprsRecord and plainHttp unchanged.
     */
    private static void loadProfile() {
        profileName=getProperty("profile");
        userAgent=getProperty("user-agent");
        try {
            DataList list=RecordStoreManager.loadRecord("gprs_rec_store", 1000L);
            gprsRecord=list.getString(0);
            short enable=list.getShort(1);
            plainHttp=(enable==1)?true:false;
       } catch (Exception e) {
      }
   }
    public static int batchSize=50;
    /**
     * Assigns fixed settings across several classes by parsing constant strings. timerPeriod
     * becomes 1000*180 = 180000 ms. Any exception silently skips all remaining assignments.
     */
    public static void loadSettings(){
        try {
            catalogPrefix=AppConfig.getProperty("catalogPrefix");
            if(catalogPrefix!=null)
                startupName=catalogPrefix+"-"+startupName;
            MenuScreen.softKeyCode=Integer.parseInt("0");
            AppConfig.clearKeyCode=Integer.parseInt("-8");
            AppConfig.amountScale=Integer.parseInt("100");
            AppConfig.timerPeriod=1000*Integer.parseInt("180");
            AppConfig.gridLabelLength=Integer.parseInt("16");
            AppConfig.maxRetries=Integer.parseInt("5");
            AppConfig.batchSize=Integer.parseInt("50");
            AdCache.bannerSeconds=Integer.parseInt("3");
            AdCache.interstitialSeconds=Integer.parseInt("3");
            Transport.MAX_RETRIES=Integer.parseInt("5");
            LoadingScreen.frameStep=Integer.parseInt("1");
            ScrollingText.scrollDelay=Integer.parseInt("100");
            PagedTextView.loadingText="Loading......";
            AppConfig.maxAlerts=Integer.parseInt("5");
            SmsChannel.waitTimeout=Integer.parseInt("3000000");
            SmsChannel.maxSmsLength=Integer.parseInt("136");
            SmsChannel.serviceCode="53";
            AppConfig.macHeaderKey="HTTP_MAC";
            AppConfig.deviceBaseUrl="mobile.bank.example/tp300/tpdevice/";
            AppConfig.udlUrl="http://mobile.bank.example/udl";
            AppConfig.currencyCode="INR";
            Transport.retryDelay=Short.parseShort("1");
            AppConfig.titleBarAlignment=Byte.parseByte("0");
            AppConfig.softKeyBarAlignment=Byte.parseByte("0");
            AppConfig.backgroundAlignment=Byte.parseByte("4");

        } catch (Exception e) {}
    }
    /**
     * Single background runner used by storeAllInBackground; an error it records is reported on
     * the next call.
     */
    private static AsyncResult asyncRunner = new AsyncResult();
    /**
     * Maps content id to store name for the batch being stored; awaitContentStore uses it to
     * decide whether to wait.
     */
    public static Hashtable contentIndex = new Hashtable();
    /**
     * Tag attached to records stored with operation 0, so deleteTransientRecords can clear exactly
     * those.
     */
    private static final int transientTag = Math.abs("transient".hashCode());
    /**
     * Attribute key looked up in each item's table by sortItems.
     */
    private static final Object sortKey = "SortKey";
    /**
     * Mutates the array in place, setting to null the names that start with "ad" or
     * "app_upgrade_record_store". Because this is a prefix test, "adbanner" and "address" both
     * become null, while "user" stays.
     */
    public static void keepAdStores(String[] recordNames)
    {
        for (int i=0; i < recordNames.length; i++) {
        if (recordNames[i].indexOf("ad") == 0) {
                recordNames[i] = null;
            }
            else if (recordNames[i].indexOf("app_upgrade_record_store") == 0) {
                recordNames[i] = null;
            }
        }
    }
/**
 * The three attributes are decimal strings and must be present, or parsing throws. Nothing is
 * recorded when the ad id or ad type is 0.
 */
public static void recordAd(Hashtable data,int type){
         long adId=Long.parseLong((String)data.get("AD_ID"));
           short adType=Short.parseShort((String)data.get("AD_TYPE"));
           int adLocation=Integer.parseInt((String)data.get("AD_LOCATION"));
          if(adId!=0 && adType!=0){
           AdCache.recordStat(adId,adType,adLocation,type+"");
          }
    }
    public static void truncateText(int maxLines,int width,String[] line,Font font){
        int last=maxLines-1;
        if(last<0) last=0;
        String nextWord="";
        boolean append=true;
        // There is no following line, so nothing is appended and maxLines is clamped to the last
        // index.
        if(maxLines >=line.length){
            append=false;
            maxLines=line.length-1;
        }
        if(line[maxLines].indexOf(' ')!=-1){
            nextWord=line[maxLines].substring(0,line[maxLines].indexOf(' '));
        }
        else nextWord=line[maxLines];
        if(append)line[last]=line[last]+" "+nextWord;
           for(int end=line[last].length();end > 0;end--){
          line[last]=line[last].substring(0,end)+"...";
                if(font.stringWidth(line[last])< width) break;
          }
    }
    /**
     * Shallow copy of every entry; existing keys in `to` are overwritten. A null or empty source
     * does nothing.
     */
    public static void copyMap(Hashtable from, Hashtable to) {
        if (from==null || from.size()==0) return;
        Enumeration keys = from.keys();
        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            to.put(key, from.get(key));
        }
    }
    private static Timer timer;
    private static TimerTask timerTask;
    /**
     * Cancels both the task and the timer; startTimer creates fresh ones afterwards.
     */
    public static void stopTimer(){
        if(timer!=null){
            timerTask.cancel();
            timer.cancel();
            timer=null;
        }
    }
    /**
     * Arms a one-shot timer that sends timeoutCommand once after timerPeriod ms. Any earlier timer
     * is cancelled first, so each call restarts the countdown. Does nothing while timing is
     * disabled.
     */
    public static void startTimer(){
      if(!timerEnabled) return;
        if(timer!=null) timer.cancel();
          timer=new Timer();
          timerTask=new TimerTask(){
              public final void run() {
                // The fixed request [0, 26, null, 0] is built on first firing and reused by every
                // later timer.
                if(timeoutCommand==null){
                    timeoutCommand=new DataList();
                    timeoutCommand.addInt(0);
                    timeoutCommand.addInt(26);
                    timeoutCommand.addElement(null);
                    timeoutCommand.addShort((short) 0);
                }
               RequestSender.dispatchRequest(timeoutCommand);
              }
          };
         timer.schedule(timerTask,timerPeriod);
    }
    public static long userId;
    public static int amountScale=100;
    private static DataList transientStores=new DataList();
    public static long timerPeriod=60000L;
    private static boolean timerEnabled=true;
    public static DataList timeoutCommand;
    public static int progressTargetWidth;
       /**
        * Only affects later startTimer calls; an already armed timer keeps running until
        * stopTimer.
        */
       public static void setTimerEnabled(boolean enable){
          timerEnabled=enable;
       }
    /**
     * For example, 50 percent of a 240-pixel display gives 120.
     */
    public static void setWidthPercent(int percentage){
        progressTargetWidth=AppConfig.percentOf(percentage,GameDisplay.getInstance().getWidth());
    }
    /**
     * Unless no screen is current or the progress screen is already shown, clears ready,
     * progressActive and navigationEnabled, then opens the progress screen. Its content list is
     * [type, id, 0, row], and row holds the TLV encoding of [next screen id, content type, content
     * id, label, comms scheme, image or null]. ServiceExceptions gain a message; other exceptions
     * are wrapped.
     */
    public static void showProgressBar(Hashtable table){
    try {
          Screen currentScreen=ScreenManager.currentScreen();
          if (currentScreen != null &&
              !currentScreen.name.equals("progressbar screen")) {
            AppConfig.ready = false;
            AppConfig.progressActive = false;
            AppConfig.navigationEnabled = false;
           DataList contentList=new DataList();
           contentList.addElement("progressbar content type");
           contentList.addElement("progressBar content id");
           contentList.addElement(new Integer(0));
            DataList progContent=new DataList();
            progContent.addElement(table.get("Next Screen Id"));
            progContent.addElement(table.get("Content Type"));
            progContent.addElement(table.get("Content Id"));
            progContent.addElement(table.get("Label"));
            progContent.addElement(table.get("Comms Scheme"));
            if (table.get("ProgressBarImage")!=null)
                progContent.addElement(table.get("ProgressBarImage"));
            else
                progContent.addElement(null);
            DataList row=new DataList();
            row.addElement(TlvCodec.encode(progContent));
            contentList.addElement(row);
           ScreenManager.instance.openScreen("progressbar screen", contentList);
          }
        } catch (ServiceException ex) {
          throw ex.addMessage("Error while showing Screen :progressbar screen");
        }
       catch(Exception e){
            throw new ServiceException(e.getMessage());
        }
    }
    public static boolean ready=true;
    /**
     * Busy-polls every 5 ms until another thread sets ready; interruptions are ignored. Returns at
     * once when ready is already true.
     */
    public static void waitUntilReady(){
        while(!ready){
          try {
              Thread.sleep(5L);
          } catch (InterruptedException ex) {
          }
        }
    }
    public static boolean isNullOrEmpty(String string){
           if(string==null || string.length()==0) return true;
           else return false;
    }
   /**
    * Format codes: 1 MM/dd/yy, 7 dd/MM/yy, 6 dd/MM/yyyy, 4 MM/dd/yyyy, 8 MM/yyyy, 9 yyyy/MM/dd.
    * Code 2 gives unseparated year, month, day, hour, minute and second digits. Any other code
    * gives an empty string.
    */
   public static String formatDate(Date date,int format){
           Calendar calender= Calendar.getInstance();
           calender.setTime(date);
           StringBuffer returnValue=new StringBuffer();
           if(format==1){
               returnValue.append(padTwoDigits(calender.get(Calendar.MONTH)+1));
               returnValue.append('/');
               returnValue.append(padTwoDigits(calender.get(Calendar.DATE)));
               returnValue.append('/');
               returnValue.append(padTwoDigits(calender.get(Calendar.YEAR)%100));
           }else  if(format==7 || format==6){
               returnValue.append(padTwoDigits(calender.get(Calendar.DATE)));
               returnValue.append('/');
               returnValue.append(padTwoDigits(calender.get(Calendar.MONTH)+1));
               returnValue.append('/');
               if(format==7)returnValue.append(padTwoDigits(calender.get(Calendar.YEAR)%100));
               else returnValue.append(calender.get(Calendar.YEAR));
           }
           else if(format==2){
               // Month is written as Calendar's zero-based value, so January appears as 00;
               // formatDateString adds one when it reads these digits back.
               returnValue.append(padTwoDigits(calender.get(Calendar.YEAR)));
               returnValue.append(padTwoDigits(calender.get(Calendar.MONTH)));
               returnValue.append(padTwoDigits(calender.get(Calendar.DAY_OF_MONTH)));
               returnValue.append(padTwoDigits(calender.get(Calendar.HOUR_OF_DAY)));
               returnValue.append(padTwoDigits(calender.get(Calendar.MINUTE)));
               returnValue.append(padTwoDigits(calender.get(Calendar.SECOND)));
           }
     else if(format==4){
              returnValue.append(padTwoDigits(calender.get(Calendar.MONTH)+1));
               returnValue.append('/');
               returnValue.append(padTwoDigits(calender.get(Calendar.DATE)));
               returnValue.append('/');
                returnValue.append(calender.get(Calendar.YEAR));
     }
       else if(format==8){
                returnValue.append(padTwoDigits(calender.get(Calendar.MONTH)+1));
                 returnValue.append('/');
                 returnValue.append(calender.get(Calendar.YEAR));
       }
      else if(format==8){
                returnValue.append(padTwoDigits(calender.get(Calendar.MONTH)+1));
                 returnValue.append('/');
                 returnValue.append(calender.get(Calendar.YEAR));
      }
        else if(format==9){
               returnValue.append(calender.get(Calendar.YEAR));
               returnValue.append('/');
              returnValue.append(padTwoDigits(calender.get(Calendar.MONTH)+1));
               returnValue.append('/');
                returnValue.append(padTwoDigits(calender.get(Calendar.DATE)));
     }
           return returnValue.toString();
       }
   /**
    * Replaces dd with the two-digit day, MMM with an English three-letter month or else MM with
    * the two-digit month, and yyyy with the full year or else yy with two digits. Token presence
    * is tested on the original pattern, but replacement runs on the partly substituted string.
    */
   public static String formatDatePattern(Date date,String pattern){
           Calendar calender= Calendar.getInstance();
           calender.setTime(date);
           String[] values=null;
           String s=pattern;
           if(pattern.indexOf("dd") > -1){
               s=AppConfig.replaceToken(s,"dd",padTwoDigits(calender.get(Calendar.DATE)));
           }
           if(pattern.indexOf("MM") > -1){
           if(pattern.indexOf("MMM") > -1){
               values=new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
                 s=AppConfig.replaceToken(s,"MMM",values[calender.get(Calendar.MONTH)]);
           }
           else {
               s=AppConfig.replaceToken(s,"MM",padTwoDigits(calender.get(Calendar.MONTH)+1));
           }
            }
       if(pattern.indexOf("yy") > -1){
           if(pattern.indexOf("yyyy") > -1){
               s=AppConfig.replaceToken(s,"yyyy",padTwoDigits(calender.get(Calendar.YEAR)));
           }
           else s=AppConfig.replaceToken(s,"yy",padTwoDigits(calender.get(Calendar.YEAR)%100));
       }
        return s;
       }
   /**
    * Replaces every non-overlapping occurrence, scanning left to right from the end of the
    * previous match. For example, replaceToken("aXbXc","X","-") gives "a-b-c".
    */
   public static String replaceToken(String s,String token,String value){
       StringBuffer buffer = new StringBuffer();
         int found,notFound,from,tokenLength;
         notFound = -1;
         from = 0;
         tokenLength = token.length();
         for(found = s.indexOf(token); found != notFound; found = s.indexOf(token, from))
        {
            buffer.append(s.substring(from, found)).append(value);
            from = found + tokenLength;
        }

        buffer.append(s.substring(from, s.length()));
        return buffer.toString();
    }
 /**
  * Single-character results gain a leading '0', so 7 becomes "07"; 12 and four-digit years are
  * unchanged.
  */
 private static String padTwoDigits(int value){
        String val=String.valueOf(value);
        if(val.length()<2) val='0'+val;
       return val;
  }
/**
 * Input digits are laid out as year (0-4), zero-based month (4-6), day (6-8), hour (8-10) and
 * minute (10-12). Codes 5 and 6 give dd/MM, codes 3 and 4 give MM/dd, and codes 6 and 4 add /yyyy.
 * With time set, " HH:mm" is appended. For example, month digits "02" print as "03". Only codes 3
 * to 6 build a buffer.
 */
public static String formatDateString(String string,int fromFormat,boolean time){
           StringBuffer retString=null;
           if(fromFormat==5 || fromFormat==6){
                retString=new StringBuffer(padTwoDigits(Integer.parseInt(string.substring(6, 8))));
               retString.append('/');
               retString.append(padTwoDigits(Integer.parseInt(string.substring(4, 6))+1));
           }
          else if(fromFormat==3 || fromFormat==4){
            retString=new StringBuffer(padTwoDigits(Integer.parseInt(string.substring(4, 6))+1));
            retString.append('/');
            retString.append(padTwoDigits(Integer.parseInt(string.substring(6, 8))));
          }
          if(fromFormat==6 || fromFormat==4){
            retString.append('/');
            retString.append(string.substring(0, 4));
          }
          if(time){
           retString.append(' ');
           retString.append(string.substring(8, 10));
           retString.append(':');
           retString.append(string.substring(10, 12));
          }

       return retString.toString();
   }

    /**
     * A strict comparison keeps the first of several equally long strings; an empty list returns
     * "".
     */
    public static String longestString(DataList strs){
        String longest="";
        for(int a=0;a < strs.size();a++){
                String tempStr=strs.getObject(a).toString();
                if(tempStr.length() > longest.length()) longest=tempStr;
         }
        return longest;
    }
   /**
    * Reads and TLV-decodes the resource "/name.scr"; errors from either step get the file name
    * appended.
    */
   public static DataList loadScreen(String fileName){
       byte[] screenActionBin=null;
       DataList screenActionData=null;
            try {
                screenActionBin=AppConfig.readResource("/"+fileName+".scr");
            } catch (ServiceException ex) {
                throw ex.addMessage(ex.getMessage()+fileName+".scr");
            }
        if (screenActionBin != null) {
            try {
                screenActionData=TlvCodec.decode(screenActionBin);
            } catch (ServiceException ex) {
                throw ex.addMessage(ex.getMessage()+fileName+".scr");
            }
        }
        return screenActionData;
   }
    /**
     * When loadFontTypes built a spec table, the code's "face,style,size" spec is used and the
     * switch is skipped; a missing or malformed spec falls to the default system, plain, small
     * font. Without specs, codes 1-5 map to fixed fonts, where 0 means system face, plain style or
     * medium size, and 16 is SIZE_LARGE.
     */
    public static Font getFont(short fontCode){
        try {
                if(fontSpecs!=null){
                    String spec=(String)fontSpecs.get(String.valueOf(fontCode));
                  String[] data=AppConfig.split(spec,",");
                  return Font.getFont(Integer.parseInt(data[0]),Integer.parseInt(data[1]),Integer.parseInt(data[2]));
                }
               switch(fontCode){
                   case 1: return Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL);
                   case 2: return Font.getFont(0,0,0);
                   case 3: return Font.getFont(0,Font.STYLE_BOLD,0);
                   case 4: return Font.getFont(0,0,16);
                   case 5: return Font.getFont(0,Font.STYLE_BOLD,16);
                 default: break;
          }
        } catch (Exception e) {
        }
        return Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    }
private static Hashtable fontSpecs;
public static String fontTypeList ="-1";
 /**
  * Splits the semicolon list and keys spec i under the string "i", so font code 0 uses the first
  * spec. Empty segments are dropped by split and shift later indices. Skipped when the list is
  * "-1" or the literal "$customFontTypes".
  */
 public static void loadFontTypes(){
        if(!fontTypeList.equals("$customFontTypes") && !fontTypeList.equals("-1")){
               fontSpecs = new Hashtable();
            String[] types=AppConfig.split(fontTypeList, ";");
               for(int a=0;a < types.length;a++)
            fontSpecs.put(String.valueOf(a),types[a]);
        }
 }
 /**
  * Integer arithmetic truncates: 50 percent of 241 gives 120.
  */
 public static int percentOf(int f,int total){
        return (total *f) /100;
 }
 /**
  * An action's UsePKI value of "true" or "" enables PKI and any other value disables it; without
  * the attribute the global usePki decides.
  */
 public static boolean isPkiEnabled(Hashtable actions){
      actions.get("Comms Scheme");
      String usePkiResponse;
      if((usePkiResponse=(String)actions.get("UsePKI"))!=null){
         if(usePkiResponse.equals("true")||usePkiResponse.equals("")) return true;
         else return false;
      }
   return usePki;
 }
  /**
   * Expects [store name, key name, operation, ...]. A null store name means element 3 holds a grid
   * whose first row is an item diff for updateScreenItem. Operation 2 stores nothing, operation 0
   * stores with the transient tag and remembers the store, and any other operation stores with tag
   * 0, all under hashKey(key name).
   */
  public static void storeRecord(DataList responseRecord){
        long keyId;
        String storeName;
        int tag;
        String keyName;
        int operation=responseRecord.getInt(2);
        storeName=responseRecord.getString(0);
        keyName=responseRecord.getString(1);
        if(storeName ==null){
            DataList gridItems =responseRecord.getList(3);
            DataList diff=WidgetFactory.readChild(0,gridItems);
            updateScreenItem(diff);
            return;
        }
        tag=0;
        if(operation==2) return;
        if(operation==0) {
            addTransientStore(responseRecord.getString(0));
            tag=transientTag;
        }
        keyId=hashKey(keyName);
        RecordStoreManager.saveRecord(storeName,keyId,tag,responseRecord);
  }
    /**
     * Stops at the first ServiceException and adds the failing record's key name; records already
     * stored stay stored.
     */
    public static void storeAll(DataList recordArray){
         DataList responseRecord = null;
        try {
                for(int a=0;a< recordArray.size();a++){
                    responseRecord = recordArray.getList(a);
                    storeRecord(responseRecord);
                  }
            } catch(ServiceException e) {
                throw e.addMessage("Can not store Data  :"+ responseRecord.getString(1));
            }
    }
  /**
   * Rebuilds the id-to-store map for a new batch. Diff entries, which have no store and key, take
   * them from the diff's elements 1 and 2. A repeated id keeps the last store. Hashtable rejects
   * nulls, so each entry must yield both values.
   */
  private static void loadContentIndex(DataList log){
        contentIndex.clear();
        for(int a=0;a< log.size();a++){
            DataList entry=log.getList(a);
            String id=entry.getString(1);
            String key=entry.getString(0);
            if(id==null && key==null){
                DataList diff=WidgetFactory.readChild(0,entry.getList(3));
                key=diff.getString(1);
                id=diff.getString(2);
            }
            contentIndex.put(id,key);
        }
    }
    /**
     * Keeps each transient store name once, however many records used it.
     */
    private static void addTransientStore(String storeName){
        for(int a=0;a< transientStores.size();a++){
            if(transientStores.getString(a).equals(storeName)) return;
        }
        transientStores.addElement(storeName);
    }
    /**
     * Clears records with the transient tag in each remembered store, then empties the list and
     * sets the field to null.
     */
    public static void deleteTransientRecords(){
        for(int a=0;a < transientStores.size();a++){
             RecordStoreManager.clearRecords(transientStores.getString(a),transientTag);
        }
        transientStores.removeAllElements();
        transientStores=null;
    }
    /**
     * Saved as record hashKey("startupscreen") in the store of that same name as [startup record,
     * type, id]. A null serviceId stores null for both type and id, even when a type is given.
     */
    public static void storeStartupConfig(String startupRecord,String serviceType,String serviceId)throws ServiceException {
        String id="startupscreen";
        DataList list=new DataList();
        list.addElement(startupRecord);
        if(serviceId!=null){
            list.addElement(serviceType);
            list.addElement(serviceId);
        }else{
         list.addElement(null);
         list.addElement(null);
        }
        try {
                RecordStoreManager.replaceRecords(id,hashKey(id),list);
            } catch(ServiceException e) {
                throw e.addMessage("Can not store Data Startup Configurtion");
            }
    }
    /**
     * Reads the bundled "/type_id.cnt" resource, lowercased by readResource, so type "Menu" and id
     * "12" read "/menu_12.cnt". A missing resource returns null, while a decode failure throws.
     */
    public static DataList loadContent(String contentType,String contentId){
         byte[] screenContentBin=null;
         DataList screenContentData=null;
            try {
                screenContentBin=AppConfig.readResource("/"+contentType+"_"+contentId+".cnt");
            } catch (ServiceException ex) {
            }
        if (screenContentBin != null) {
            try {
                screenContentData=TlvCodec.decode(screenContentBin);
            } catch (ServiceException ex) {
                throw ex.addMessage("Can not store Data "+ contentType +"_"+contentId+".cnt");
            }
        }
        return screenContentData;
   }
  /**
   * Takes any error from the previous background run and resets the runner. Rebuilds contentIndex
   * synchronously before starting storeAll, so awaitContentStore already sees the new batch while
   * it is stored. The earlier error is thrown only after the new batch has started.
   */
  public static void storeAllInBackground(final DataList log) throws ServiceException, Exception{
      Exception exp=asyncRunner.error;
      asyncRunner.reset();
      loadContentIndex(log);
      asyncRunner.start(new ResultProducer(){
          private final DataList data=log;
          public final Object produce()throws Exception{
              storeAll(data);
           return null;
          }
      });
      if (exp != null) throw exp;
  }
  /**
   * Waits for the background store only while it runs and this id belongs to this type in the
   * current batch; other content is read without waiting.
   */
  public static void awaitContentStore(String contentType,String contentId) throws ServiceException,Exception {
      if(asyncRunner.running&&contentType.equals(contentIndex.get(contentId))){
        asyncRunner.get();
        asyncRunner.reset();
      }
  }
    public static void sleep(long l){
        try {
            Thread.sleep(l);
        } catch (InterruptedException ex) {
        }
    }
    /**
     * On cancellation marks the task successful and throws code 1000, which handleError treats as
     * a cancellation rather than a failure.
     */
    public static void checkAbort()throws ServiceException {
        if (TaskRunner.isCancelled()) {
          TaskRunner.markSuccess();
          throw new ServiceException(1000L,"");
        }
    }
    /**
     * Code 1000 skips the failure mark and is rethrown only when alwaysThrow is set. Any other
     * error marks the task failed and, when alwaysThrow is set, rethrows Errors and
     * ServiceExceptions as they are and wraps everything else.
     */
    public static void handleError(Throwable error, boolean alwaysThrow) throws ServiceException {
      ServiceException se=null;
      if (error instanceof ServiceException) {
        se = (ServiceException) error;
        if (se.code == 1000L) {
          if (alwaysThrow){
              throw se;
          }
          else return;
        }
      }
      TaskRunner.markFailed();
      if (!alwaysThrow) return;
      if (error instanceof Error) {
        throw ((Error) error);
      }
      else if (se != null){
          throw se;
      }
      else {
        throw new ServiceException(ServiceException .describe(error));
      }
    }
/**
 * Returns false for an empty array or one holding only nulls.
 */
public static boolean hasNonNull(String[] a){
    for(int x=0;x<a.length;x++)
     if(a[x]!=null) return true;
    return false;
}
 /**
  * File name and id are joined with no separator, so "scr" and "7" read "/scr7".
  */
 public static DataList loadResourceList(String fileName,String id){
    byte[] modelBytes=null;
    DataList model=null;
         try {
           modelBytes=AppConfig.readResource("/"+fileName+id);
           model=TlvCodec.decode(modelBytes);
         } catch (ServiceException ex) {
             throw ex.addMessage("Missing Resource :"+fileName+id);
         }
    return model;
 }
   /**
    * Bubble-sorts the item list at element 2 by each item's SortKey string; "ASC" and "DESC"
    * choose the direction, and other values never swap. Pairs with a missing key are skipped. go
    * is set after each compared pair, not only after swaps, so a pass stops the sort early only
    * when it compared no pair.
    */
   public static void sortItems(DataList items,String sortType){
       DataList listData = items.getList(2);
        int size=listData.size();
        boolean go;
        for (int a = 0; a < size-1; a++) {
         go=false;
            for (int b = 0; b < size-1-a; b++) {
                  String first= (String) listData.getList(b).getTable(3).get(sortKey);
                  String second= (String) listData.getList(b+1).getTable(3).get(sortKey);
                   if(first== null||second==null) continue;
                   if (sortType.equals("ASC") && first.compareTo(second) > 0) swapItems(listData.getList(b),listData.getList(b+1),listData);
                   if (sortType.equals("DESC") && first.compareTo(second) < 0) swapItems(listData.getList(b),listData.getList(b+1),listData);
                   go=true;      
            }
             if(!go) break;
         }
    }
    /**
     * The second index is taken before the first write, because afterwards col2 occupies two slots
     * and indexOf would find the earlier one.
     */
    private static void swapItems(DataList col1,DataList col2,DataList data){
        int secondIndex=data.indexOf(col2);
        data.setElementAt(col2,data.indexOf(col1));
        data.setElementAt(col1,secondIndex);
    }
  public static Image loadImage(String resourceName) {
        try {
            return Image.createImage("/" + resourceName);
        } catch (IOException e) {throw new ServiceException(301L,e.getMessage()+resourceName,1);
        }
    }

  /**
   * Lowercases the whole path, so bundled resources must have lowercase names. The buffer is sized
   * from available() and filled with readFully. A missing resource gives a null stream, whose
   * NullPointerException becomes ServiceException 301. The stream is closed in every case.
   */
  public static byte[] readResource(String resourceName) {
    String lowerName=resourceName.toLowerCase();
    InputStream in = new Object().getClass().getResourceAsStream(lowerName);
      try {
          byte[] data = new byte[in.available()];
          new DataInputStream(in).readFully(data);
          return data;
      } catch (NullPointerException n) {
          throw new ServiceException(301L,"Missing Resource :"+lowerName,1);
      } catch (IOException ex) {
          throw new ServiceException(301L,"Missing Resource :"+lowerName,1);
      }
        catch(Exception e){
          throw new ServiceException(e.getMessage());
      } finally {
          try { if (in != null) in.close(); } catch (IOException e) {}
      }
    }
/**
 * Waits for any background store of this content, then tries the record store (only if it exists),
 * then the bundled resource. The result may be null.
 */
public static DataList resolveContent(Hashtable action) throws ServiceException, Exception {
       DataList actionContent=null;
        String contentType=(String)action.get("Content Type");
        String contentId=(String)action.get("Content Id");
        awaitContentStore(contentType,contentId);
        if(RecordStoreManager.storeExists(contentType)) {
          actionContent=RecordStoreManager.loadRecord(contentType,AppConfig.hashKey(contentId));
        }
        if(actionContent==null) {
           actionContent=AppConfig.loadContent(contentType,contentId);
        }
        return actionContent;
}
  /**
   * Returns element 0 of the record as a long, or 0 when no record is loaded.
   */
  public static long getStoredLong(String record,short id){
           DataList list=RecordStoreManager.loadRecord(record,id);
           if(list==null)
         return 0;
        return list.getLong(0);
  }
  /**
   * Wraps text into lines narrower than width pixels. Paragraphs are split on newlines and words
   * on spaces, and each line is filled greedily. Null text becomes " " and trims to "", which
   * returns a single empty line.
   */
  public static String[] wrapText(String text,int width,Font font){
           String str="";
          DataList lines=new DataList();
          if(text==null) text=" ";
          String trimmed=text.trim();
          String[] paragraphs=AppConfig.split(trimmed,"\n");
          if(paragraphs.length==0) {
           String[] b={trimmed};
           return b;
          }
          int a=0;
          while(a< paragraphs.length){
                int b=0;
                String[] words=AppConfig.split(paragraphs[a]," ");
                while(true){
                    // Words are added while the line so far fits, so a line usually overshoots by
                    // one word, which the next step removes.
                    if(font.stringWidth(str)<= width-1 && b< words.length){
                          str=str+words[b++]+" ";
                          continue;
                    }
                    String c=str.trim();
                    try{
                        if(font.stringWidth(c)>= width-1){
                            // drop the last word again; it goes on the next line
                            StringBuffer buffer=new StringBuffer(c);
                            int k=c.length()-1;
                            // c was trimmed and so does not end in a space; deleting back to the
                            // last space removes exactly the final word.
                            while(buffer.charAt(k)!=' '){
                                buffer.deleteCharAt(k--);
                            }
                            c=buffer.toString();
                            // Stepping back one word makes the removed word start the next line.
                            b=b-1;
                        }
                    }
                    catch(StringIndexOutOfBoundsException e){
                        // a single word wider than the line is split with hyphens
                        do{
                                StringBuffer buffer1=new StringBuffer();
                                int l=0;
                                while(font.stringWidth(buffer1.toString())< width-font.stringWidth("-")&& l < c.length())
                                     buffer1=buffer1.append(c.charAt(l++));
                                lines.addElement(buffer1.append("-").toString());
                                c=c.substring(l,c.length());
                               }while(font.stringWidth(c)>= width-1);
                    }
                    lines.addElement(c.trim());
                    str="";
                    // A paragraph ends only once every word is consumed; a pulled-back word keeps
                    // the loop going.
                    if(b==words.length){
                        a++;
                        break;
                    }
                }
            }
            String[] array=new String[lines.size()];
            lines.copyInto(array);
            return array;
    }
  /**
   * Pieces are trimmed and empty ones dropped, so split(" a,,b ,", ",") gives ["a","b"]. Each
   * search resumes one character past the match.
   */
  public static String[] split(String text,String delimiter){
     int start = 0;
         int end = 0;
         DataList list=new DataList();
       while((end = text.indexOf(delimiter, start)) != -1)
       {
           String s = text.substring(start, end).trim();
           if(!s.equals("")) {
               list.addElement(s);
           }
           start = end + 1;
       }
       String last;
       if(!(last = text.substring(start).trim()).equals("")) list.addElement(last);
       String[] array= new String[list.size()];
      list.copyInto(array);
      return array;
    }
  public static DataList toList(String[] s) {
        DataList l=new DataList();
        for (int i=0;i<s.length;i++) {
            l.addElement(s[i]);
        }
        return l;
    }
    /**
     * Sends the first element of groupDiff. If its attribute table (element 2) is missing, keyVal
     * is stored there; otherwise keyVal's entries are merged in, overwriting equal keys. Returns
     * false only when groupDiff is null.
     */
    public static boolean dispatchWithParams(DataList groupDiff,Hashtable keyVal){
        if(groupDiff!=null) {
            final DataList diff=groupDiff.getList(0);
            Hashtable attributes;
            if ((attributes=diff.getTable(2))==null) {
                diff.setElementAt(keyVal,2);
            }else if(keyVal!=null) copyMap(keyVal, attributes);
            RequestSender.dispatchRequest(diff);
            return true;
        }
        return false;
    }
    /**
     * A group diff takes precedence over the per-item diffList entry. The chosen request is
     * wrapped in a one-element list and sent with groupItem[itemIndex] as parameters, so groupItem
     * must have an entry at itemIndex.
     */
    public static boolean runItemCommand(int itemIndex,DataList diffList,DataList groupDiff,Hashtable[] groupItem) {
        DataList diff = new DataList();
        DataList resolvedDiff = null;
        DataList groupCopy = null;
        if (groupDiff != null) {
            groupCopy = new DataList(groupDiff);
        }
        if (groupCopy != null) {
            resolvedDiff = groupCopy.getList(0);
        } else if(diffList != null){
           resolvedDiff = diffList.getList(itemIndex);
        }
        if (resolvedDiff != null) {
            diff.addElement(resolvedDiff);
            return AppConfig.dispatchWithParams(diff, groupItem[itemIndex]);
        } else {
            return false;
        }
    }
   /**
    * data is [text, pattern table]. Each space-separated word starting with "#" is replaced by the
    * value of any table key that prefixes it, testing later keys against the already replaced
    * word. For example, "Pay #amt." with {"#amt":"100"} becomes "Pay 100 ", then the final period
    * is restored, giving "Pay 100.".
    */
   public static String expandKeywords(DataList data){
       String value="";
       String text=data.getString(0);
       Hashtable patternTable=data.getTable(1);
       String[] words=AppConfig.split(text," ");
       for(int a=0;a< words.length;a++){
         if(words[a].startsWith("#")){
          Enumeration enumeration= patternTable.keys();
          while(enumeration.hasMoreElements()){
           String pattern=(String) enumeration.nextElement();
           if(words[a].regionMatches(false,0,pattern,0,pattern.length())){
             words[a]=(String) patternTable.get(pattern);
          }
        }
       }
     value=value.concat(words[a]+" ");
     }
       if(text.endsWith(".") && value.endsWith(".") == false) value = value.trim() + ".";
          return value;
   }

    public static String catalogPrefix;

    public static boolean askBeforeExit=true;

    /**
     * Reassigned to the same value by loadSettings.
     */
    public static String currencyCode = "INR";
    public static byte titleBarAlignment = 4;
    public static byte softKeyBarAlignment = 1;


    /**
     * Cleared by showProgressBar before opening the progress screen.
     */
    public static boolean progressActive;


    public static String popupLabel;

    /**
     * First string of the GPRS record, set by loadProfile; stays null when that record cannot be
     * read.
     */
    public static String gprsRecord=null;
    public static String smsServerAddress;
    public static String smsListenAddress;

     /**
      * Reassigned to the same value by loadSettings.
      */
     public static String macHeaderKey="HTTP_MAC";
    public static String profileName="";

    public static String userAgent="";
    public static String midletVersion = "";
    public static String versionTag;
    public static String platformName = "";

    public static String applicationId = "";

    /**
     * initialize sets this from usePkiDefault, and isPkiEnabled falls back to it when an action
     * has no UsePKI attribute.
     */
    public static boolean usePki = false;
    public static String usePkiDefault="true";

    public static String popupId;

    /**
     * Set by loadPublicKey at startup and replaced by rotatePublicKey, together with publicKeyId.
     */
    public static WscPublicKey publicKey;
    public static String publicKeyId;

    public static boolean exiting=false;
}
