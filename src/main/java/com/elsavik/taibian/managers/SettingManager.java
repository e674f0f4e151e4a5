/*
 * Keeps the display choices for ID format, pressure unit and temperature unit, and turns raw hex
 * readings into the strings shown for them. The pressure and temperature units and several on/off
 * flags are stored in the "setting" preferences file, the same file ProramDataManager uses for the
 * country code. The ID format is held only in the current_menu_id field and starts as hex in each
 * new process. The three option menus are built once, and their checked marks are recomputed from
 * the current choice on every get. Each convert method reads the unit at call time, so a change
 * applies to the next conversion.
 */
package com.elsavik.taibian.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.ActivationInfo;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingManager {
	
	private static volatile SettingManager singleton;
    public static final int kPopupMenu_Type_Activation = 1000;
    public static final int kPopupMenu_Type_Program= 1001;
    public static final int kPopupMenu_Type_Program_AutoCreate= 1002;
    public static final int kUnit_Type_ID= 2000;
    public static final int kUnit_Type_BAR= 2001;
    public static final int kUnit_Type_TEMPERATURE= 2002;
	/**
	 * Backs the bar and temperature preferences, the resource strings and the screen width, and
	 * updateContext can replace it. The flag accessors further down use ContextVal.getAppContext()
	 * or their context argument instead.
	 */
	private Context mContext = ContextVal.getAppContext();	
    /**
     * Set from outside; getActivationInfoByItemId throws NullPointerException while it is still
     * null.
     */
    public List<ActivationInfo> currentActivationInfos;

    public String current_brand_id;
    public String current_model_id;
    public String current_years_id;
    public String handInputString;

    //id bar
    private List<MenuItemInfo> menuItemIDs;
    private List<MenuItemInfo> menuItemBars;
    private List<MenuItemInfo> menuItemTemps;

    /**
     * current_menu_id is compared as a string with "ID(HEX)"; any other value, not only "ID(DEC)",
     * selects decimal output.
     */
    public String  current_menu_id="ID(HEX)";
    public String  current_menu_bar= "Bar";
    public String  current_menu_temperature= "℃";

	public static SettingManager getInstance() {
		if (singleton == null) {
			synchronized (SettingManager.class) {
				if (singleton == null) {
					singleton = new SettingManager();
				}
			}
		}

		return singleton;
	}
	
	public void updateContext(Context context) {
		mContext = context;
	}



    /**
     * The same list object is returned on every call, so all callers share it. Only the entry
     * whose title equals current_menu_id is checked, and none is checked if no title matches.
     */
    public List<MenuItemInfo> getMenuItemIDs() {
        if(menuItemIDs==null){
            List<MenuItemInfo> menuItemInfos = new ArrayList<MenuItemInfo>();
            MenuItemInfo info = new MenuItemInfo();
            info.title = "ID(HEX)";
            menuItemInfos.add(info);

            info = new MenuItemInfo();
            info.title = "ID(DEC)";
            info.showLine = false;
            menuItemInfos.add(info);

            menuItemIDs =menuItemInfos;
        }

        for(int i=0;i<menuItemIDs.size();i++){
            MenuItemInfo info = menuItemIDs.get(i);
            if(current_menu_id.equals(info.title)){
                info.checked = true;
            }else{
                info.checked = false;
            }
        }

        return menuItemIDs;
    }

    public List<MenuItemInfo> getMenuItemBars() {
        if(menuItemBars==null) {
            List<MenuItemInfo> menuItemInfos = new ArrayList<MenuItemInfo>();
            MenuItemInfo info = new MenuItemInfo();
            info.title = "Bar";
            menuItemInfos.add(info);

            info = new MenuItemInfo();
            info.title = "Psi";
            menuItemInfos.add(info);

            info = new MenuItemInfo();
            info.title = "Kpa";
            info.showLine = false;
            menuItemInfos.add(info);
            menuItemBars = menuItemInfos;
        }

        // The checked mark follows the stored preference rather than current_menu_bar. Only the
        // last entry of this list has showLine false.
        String bar = getBar();
        for(int i=0;i<menuItemBars.size();i++){
            MenuItemInfo info = menuItemBars.get(i);
            if(bar.equals(info.title)){
                info.checked = true;
            }else{
                info.checked = false;
            }
        }

        return menuItemBars;
    }

    public List<MenuItemInfo> getMenuItemTemps() {

        if(menuItemTemps==null) {
            List<MenuItemInfo> menuItemInfos = new ArrayList<MenuItemInfo>();
            MenuItemInfo info = new MenuItemInfo();
            info.title = "℃";
            menuItemInfos.add(info);

            info = new MenuItemInfo();
            info.title = "℉";
            info.showLine = false;
            menuItemInfos.add(info);

            menuItemTemps = menuItemInfos;
        }

        String temp = getTemperature();
        for(int i=0;i<menuItemTemps.size();i++){
            MenuItemInfo info = menuItemTemps.get(i);
            if(temp.equals(info.title)){
                info.checked = true;
            }else{
                info.checked = false;
            }
        }

        return menuItemTemps;
    }

    public String getBar()    {
        SharedPreferences mySharedPreferences= this.mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Returns "Kpa" when nothing is stored. Any value other than the three menu titles makes
        // convertBar return an empty string.
        String bar = mySharedPreferences.getString("bar", "Kpa");
        return bar;
    }

    public void setBar(String title) {
        SharedPreferences mySharedPreferences= this.mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("bar", title);
        editor.commit();
    }

    public String getTemperature()    {
        SharedPreferences mySharedPreferences= this.mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Returns "℃" when nothing is stored; convertTemperature treats any other stored value as
        // Fahrenheit.
        String temp = mySharedPreferences.getString("temperature", "℃");
        return temp;
    }

    public void setTemperature(String title) {
        SharedPreferences mySharedPreferences= this.mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("temperature", title);
        editor.commit();
    }

    /**
     * In hex mode the string passes through unchanged. Otherwise HexUtil.hex2Long parses it and
     * the result is printed in decimal, except that 0 becomes "", so a zero ID shows blank.
     */
    public String convertId(String ids){
        if(current_menu_id.equals("ID(HEX)")){
            return ids;
        }else{
            long id10 = HexUtil.hex2Long(ids);
            if(id10 == 0) return "";

            return id10+"";
        }
    }

    public String convertFullZeroId(String ids){
        if(current_menu_id.equals("ID(HEX)")){
            // Only hex mode pads to the car's hex width; decimal output is never padded.
            if(TextUtils.isEmpty(ids))return "";
            return  getZeroFullHexString(ids);
        }else{
            long id10 = HexUtil.hex2Long(ids);
            if(id10 == 0) return "";

            return id10+"";
        }
    }

    public String convertBar(String baris){
        // Only the exact uppercase "FFFF" counts as no reading. A zero reading returns "0" before
        // any unit conversion.
        if(baris.equals("FFFF")){
            return "NA";
        }

        String bar = getBar();
        long bar_kpa = HexUtil.hex2Long(baris);
        if(bar_kpa== 0) return "0";

        String result = "";

        // The raw value is treated as kPa. For 200, Bar gives 200 × 0.01 = "2.00", Psi gives 200 ×
        // 0.145 = "29.0", and Kpa gives "200". String.format uses the default locale, so the
        // decimal mark may be a comma.
        if(bar.equals("Bar")){
            float fbar = (float) (bar_kpa * 0.01);
            result = String.format("%.2f", fbar);
        }else if(bar.equals("Psi")){
            float fbar = (float) (bar_kpa * 0.145);
            result = String.format("%.1f", fbar);
        }else if(bar.equals("Kpa")){
            result = bar_kpa+"";
        }

        return result;
    }
    public String convertTemperature(String baris){
        if(baris.equals("FFFF")){
            return "NA";
        }

        String temp = getTemperature();
        long temp_kpa = HexUtil.hex2Long(baris);
        if(temp_kpa== 0) return "0";
        // temp_kpa/100 is a long division done before the subtraction, so hundredths are dropped.
        // For example, 12550 and 12599 both give 125 − 100 = 25, shown as "25.0" in ℃ or 25 × 1.8
        // + 32 = "77.0" in ℉. Raw values below 10000 come out negative, for example 5000 gives
        // -50.0, but a raw 0 returns "0" rather than -100.
        float tempf = temp_kpa/100-100;

        String result = "";

        if(temp.equals("℃")){
            result = tempf+"";
        }else{
            tempf = (float) (tempf*1.8+32);
            result = tempf+"";
        }
        return result;
    }

    /**
     * Zero becomes "" so an absent reading shows blank. A value of 23 or more reports normal and
     * anything else below it reports low battery, with the text taken from string resources
     * through mContext.
     */
    public String convertBattery(String battery){
        long mbattery = HexUtil.hex2Long(battery);
        if(mbattery==0){
            return "";
        }

        if(mbattery>=23){
            return "" + mContext.getString(R.string.normal);
        }else{
            return "" + mContext.getString(R.string.low_battery);
        }
    }

    public boolean isHex(){
        if(current_menu_id.equals("ID(HEX)")){
            return  true;
        }else{
            return  false;
        }
    }

    /**
     * Returns the first entry with a matching itemId, or null when none matches.
     */
    public ActivationInfo getActivationInfoByItemId(int itemId) {
        for (int i=0;i< currentActivationInfos.size(); i++){
            ActivationInfo info = currentActivationInfos.get(i);
            if(info.itemId == itemId){
                return  info;
            }
        }
        return null;
    }

    public int getCurrentCarMaxLengthHex(){
        // Needs DataManager.currentOEMInfo to be set; otherwise this throws NullPointerException.
        return DataManager.getInstance().currentOEMInfo.getMaxLengthHex();
    }

    /**
     * Left-pads with zeros to the current car's hex width: with a width of 8, "1A2B" becomes
     * "00001A2B". Longer strings are returned unchanged and never cut.
     */
    public String getZeroFullHexString(String idHex){
        int length = getCurrentCarMaxLengthHex();
        if (idHex.length() < length) {
            int offset = length - idHex.length();
            StringBuilder sb = new StringBuilder();
            for (int i=0;i<offset;i++){
                sb.append("0");
            }
            idHex = sb.append(idHex).toString();
        }

        return idHex;
    }

    public boolean getHasShowWarn(Context context) {
        SharedPreferences mySharedPreferences= context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Uses the context passed in rather than mContext. The key string must stay identical in
        // the getter and the setter, or the stored flag is not found.
        boolean has = mySharedPreferences.getBoolean("is_show_wran", false);
        return has;
    }

    public void setHasShowWarn(Context context,boolean has) {
        SharedPreferences mySharedPreferences= context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("is_show_wran", has);
        editor.commit();
    }

    public  boolean isMCUAutoUpdate(){
        SharedPreferences mySharedPreferences= ContextVal.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        boolean has = mySharedPreferences.getBoolean("isMCUAutoUpdate", false);
        return has;
    }

    public void setIsMCUAutoUpdate(boolean autoUpdate) {
        SharedPreferences mySharedPreferences= ContextVal.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("isMCUAutoUpdate", autoUpdate);
        editor.commit();
    }

    public boolean isCarAutoUpdate() {
        SharedPreferences mySharedPreferences= ContextVal.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Car auto-update defaults to on, while every other flag in this class defaults to off.
        boolean has = mySharedPreferences.getBoolean("isCarAutoUpdate", true);
        return has;
    }

    public void setIsCarAutoUpdate(boolean isAuto) {
        SharedPreferences mySharedPreferences= ContextVal.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("isCarAutoUpdate", isAuto);
        editor.commit();
    }

    public  boolean isUniversal(){
        SharedPreferences mySharedPreferences= ContextVal.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        boolean has = mySharedPreferences.getBoolean("isUniversal", false);
        return has;
    }

    public void setIsUniversal(boolean isUniversal) {
        SharedPreferences mySharedPreferences= ContextVal.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("isUniversal", isUniversal);
        editor.commit();
    }

    public  boolean isMoveLogDB(){
        SharedPreferences mySharedPreferences= ContextVal.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        boolean has = mySharedPreferences.getBoolean("isMoveLogDB", false);
        return has;
    }

    public void setIsMoveLogDB(boolean isMoveLogDB) {
        SharedPreferences mySharedPreferences= ContextVal.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("isMoveLogDB", isMoveLogDB);
        editor.commit();
    }

    public int getScreenWidth() {
        // Returns the pixel width from the display metrics of whatever context mContext currently
        // holds.
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

}
