/*
 * Splits a colon-separated LF send configuration into items and tracks the caller's position
 * through the public currentIndex, which setLfSendCfg resets to 0.
 */
package com.elsavik.taibian.managers;

import java.util.ArrayList;
import java.util.List;

public class LFSenderManager {

    public int currentIndex;
    private String  lfSendCfg;
    private List<String> items;

    public LFSenderManager() {

    }

    public void setLfSendCfg(String lfSendCfg) {
        this.lfSendCfg = lfSendCfg;

        this.currentIndex = 0;

        lfSendCfg.split(":");

        String[] result = lfSendCfg.split(":");

        List<String> _items = new ArrayList<>();
        for (int index = 0; index < result.length; index++) {
            String item = result[index];
            _items.add(item);
        }

        this.items = _items;
    }

    public  int getCount(){
       return items.size();
    }

    public  String LFNumAtIndex(int index){
       return items.get(index);
    }

    public  boolean isFinished(){

        // True on the last item, e.g. "A:B:C" gives 3 items and finishes when currentIndex is 2.
        if ((this.currentIndex) == this.getCount() - 1) {
            return true;
        } else {
            return false;
        }
    }

}
