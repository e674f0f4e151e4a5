/*
 * Builds a study screen for the current car the first time updateUI is called. It reads the car's
 * manual text from a JSON file by the car's pair id and summarizes the car's OEM entries into
 * value labels. Supplier names and frequency come from the first OEM entry, while printing numbers
 * are merged across all of them. Each OEM entry becomes a clickable label, and a click maps the
 * label back to its index in oemInfos, so the list and the labels must stay in the same order.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.photosViewer.PhotosViewer;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.OEMManager;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.tools.Dimen;
import com.elsavik.taibian.tools.MainHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyPage extends JABasePage implements View.OnClickListener{
    private TextView contentTV;
    /**
     * Filled once by initData; label tags are indexes into this list, so the list must not be
     * reordered after setupOemViews runs.
     */
    private List<OEMInfo> oemInfos;

    private LinearLayout oemListContainer;

    private TextView valueTV1;
    private TextView valueTV2;
    private TextView valueTV3;
    private TextView valueTV4;
    private TextView valueTV5;

    public StudyPage(Context context) {
        super(context);
    }

    public StudyPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StudyPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void updateUI() {
        // isUpdated makes the views get inflated and added only once, and later calls do nothing;
        // the build runs 200 ms later on the main handler rather than inline.
        if (!isUpdated) {
            isUpdated = true;
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initViews(getContext());
                }
            }, 200);
        }
    }

    /**
     * The TextView fields stay null until this runs, and initData depends on contentTV and the
     * value labels being found here first.
     */
    private void initViews(Context context) {
        View contentView = View.inflate(context, R.layout.view_study_page, null);
        this.addView(contentView);
        valueTV1 = (TextView) contentView.findViewById(R.id.value_text1);
        valueTV2 = (TextView) contentView.findViewById(R.id.value_text2);
        valueTV3 = (TextView) contentView.findViewById(R.id.value_text3);
        valueTV4 = (TextView) contentView.findViewById(R.id.value_text4);
        valueTV5 = (TextView) contentView.findViewById(R.id.value_text5);
        contentTV = (TextView) contentView.findViewById(R.id.content_tv);
        oemListContainer = (LinearLayout) contentView.findViewById(R.id.oem_list_container);
        initData();
    }

    private void initData() {
        Context context = getContext();
        String manualJsonPath = ProramDataManager.getInstance().getFilePathByName("maunal.json");
        String manualText = getGuideText(context, manualJsonPath);
        if (manualText != null) {
            // The pattern matches the literal text <br/>, so "a<br/>b" becomes "a" and "b" on two
            // lines. The null check is needed because getGuideText returns null when the file or
            // JSON cannot be read; an empty string for an unmatched pair passes through unchanged.
            manualText = manualText.replaceAll("\\<br/>", "\n");
        }
        contentTV.setText(manualText);

        String code = DataManager.getInstance().compseInfo.carInfo.car_code;
        oemInfos = OEMManager.getInstance().getOEMItemsByCarCode(context, code);
        // With no OEM entries for the car code, the value labels and the OEM list stay as
        // inflated.
        if (oemInfos.size() > 0) {
            OEMInfo firstInfo = oemInfos.get(0);
            String supplierJsonPath = ProramDataManager.getInstance().getFilePathByName("supplier.json");
            // Only the first OEM entry decides the supplier, and every name whose supplier_id
            // matches it is collected.
            List<String> nameList = getSupplierName(context, supplierJsonPath, firstInfo.supplier_id);
            // A read or parse failure yields null; the empty list makes the label show an empty
            // string instead.
            if (nameList == null) {
                nameList = new ArrayList<>();
            }
            String supplierName = getSupplierNameString(nameList);
            valueTV1.setText(supplierName);
            // For example, frequency 315 is shown as "315Mhz".
            String feqString = firstInfo.frequency + "Mhz";
            valueTV2.setText(feqString);

            String torque = DataManager.getInstance().compseInfo.carInfo.torque;
            valueTV4.setText(torque);
            // Unlike the supplier, printing numbers are merged from every OEM entry.
            String printNum = getOEMPrintNum(oemInfos);
            valueTV5.setText(printNum);

            setupOemViews();
        }
    }

    /**
     * Appends one label per entry on each call, so it relies on initData calling it only once.
     */
    private void setupOemViews() {
        Context context = getContext();
        int labelHeight = Dimen.dpToPixel(20);
        for (int i = 0; i < oemInfos.size(); i ++) {
            OEMInfo oemInfo = oemInfos.get(i);
            TextView oemLabel = new TextView(context);
            oemLabel.setGravity(Gravity.CENTER);
            oemLabel.setTextColor(context.getColor(R.color.main_color));
            oemLabel.setText(oemInfo.oem);
            oemLabel.setClickable(true);
            oemLabel.setTextSize(16);
            // The tag holds the index as a decimal string, for example "2" for the third entry,
            // and onClick parses it back with Integer.parseInt.
            oemLabel.setTag("" + i);
            oemListContainer.addView(oemLabel);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeight);
            oemLabel.setLayoutParams(param);
            oemLabel.setOnClickListener(this);
        }
    }

    /**
     * Keeps each distinct oem value once, in first-seen order, and joins them with "/"; entries A,
     * B, A give "A/B".
     */
    private String getOEMString(List<OEMInfo> oemInfos) {
        List<String> oemStrList = new ArrayList<>();
        for (int i = 0; i < oemInfos.size(); i ++) {
            OEMInfo oemInfo = oemInfos.get(i);
            if (!isContainString(oemStrList, oemInfo.oem)) {
                oemStrList.add(oemInfo.oem);
            }
        }
        String oemString = StringUtils.join(oemStrList, "/");
        return oemString;
    }

    private String getOEMPrintNum(List<OEMInfo> oemInfos) {
        // A TreeSet both drops duplicates and sorts, so entries "B/A" and "A/C" give "A/B/C" in
        // natural String order rather than input order.
        Set<String> printNumSet = new TreeSet<>();
        for (int i = 0; i < oemInfos.size(); i ++) {
            OEMInfo oemInfo = oemInfos.get(i);
            String[] printArray = StringUtils.split(oemInfo.printing_num, "/");
            for (int j = 0; j < printArray.length; j++) {
                printNumSet.add(printArray[j]);
            }
        }
        List<String> printList = new ArrayList<>();
        printList.addAll(printNumSet);
        String oemPrintString = StringUtils.join(printList, "/");
        return oemPrintString;
    }

    /**
     * Removes repeated names but keeps first-seen order; "X", "Y", "X" gives "X/Y".
     */
    private String getSupplierNameString(List<String> supplierNameList) {
        List<String> nameList = new ArrayList<>();
        for (int i = 0; i < supplierNameList.size(); i ++) {
            String name = supplierNameList.get(i);
            if (!isContainString(nameList, name)) {
                nameList.add(name);
            }
        }
        String nameString = StringUtils.join(nameList, "/");
        return nameString;
    }

    /**
     * Linear equals scan, so elements of strList must be non-null, while a null str simply never
     * matches.
     */
    private boolean isContainString(List<String> strList, String str) {
        boolean isContain = false;
        for (int i = 0; i < strList.size(); i ++) {
            String tempStr = strList.get(i);
            if (tempStr.equals(str)) {
                isContain = true;
                break;
            }
        }

        return isContain;
    }

    /**
     * Reads the whole file and joins lines without separators, since readLine drops line ends. It
     * then returns pair_maunal from the first array element whose pair_id equals the current
     * car's. The result is "" when no element matches and null when reading or parsing fails.
     */
    private String getGuideText(Context context, String jsonFilePath) {
        int pairId = DataManager.getInstance().compseInfo.carInfo.pair_id;
        try {
            File file = new File(jsonFilePath);
            InputStream instream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            instream.close();
            reader.close();

            JSONArray jsonArray = null;
            int id = 0;

            try {
                jsonArray = new JSONArray(sb.toString() ); //转换为JSONArray
                for (int i = 0 ; i < jsonArray.length() ; i++ ) {
                    JSONObject node = jsonArray.getJSONObject(i) ;
                    // getInt throws JSONException for an element lacking pair_id, which ends the
                    // whole search with null rather than skipping that element.
                    id = node.getInt("pair_id");
                    if (pairId == id) {
                        return node.getString("pair_maunal");
                    }
                }
                return "";
            }
            catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads like getGuideText, but collects the supplier of every element with a matching
     * supplier_id, so duplicates can appear. It returns an empty list when none match and null on
     * a read or parse failure.
     */
    private List<String> getSupplierName(Context context, String jsonFilePath, int supplierId) {
        List<String> strList = new ArrayList<>();
        try {
            File file = new File(jsonFilePath);
            InputStream instream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            instream.close();
            reader.close();

            JSONArray jsonArray = null;
            int id = 0;

            try {
                jsonArray = new JSONArray(sb.toString() ); //转换为JSONArray
                for (int i = 0 ; i < jsonArray.length() ; i++ ) {
                    JSONObject node = jsonArray.getJSONObject(i) ;
                    id = node.getInt("supplier_id");
                    if (supplierId == id) {
                        strList.add(node.getString("supplier"));
                    }
                }
                return strList;
            }
            catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // The tag was set in setupOemViews as the label's index, so the viewer opens on the
        // matching oemInfos entry.
        int index = Integer.parseInt((String) v.getTag());
        Context context = getContext();

        PhotosViewer.getInstance().show(context, oemInfos, index);
    }
}
