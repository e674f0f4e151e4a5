/*
 * Displays a fixed table of board details as title and value rows. setBoardInfo stores the record
 * and refreshes the list. Until a record is set the list is empty, and afterwards it always has
 * eight rows. Each position maps to one field, and the last row reads the client code from the
 * DataManager singleton instead of from the board record.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.BoardInfo;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.managers.DataManager;

public class BoardInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private BoardInfo boardInfo;
    private Context mContext;

    public BoardInfoAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_common_left_right,parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder itemViewHolder = (ViewHolder) holder;
        TextView titleTV = itemViewHolder.titleTV;
        TextView contentTV = itemViewHolder.contentTV;
        // The position alone picks the field; positions 0 to 7 line up with the count of 8 from
        // getItemCount.
        switch (position) {
            case 0: {
                titleTV.setText("BootVer");
                contentTV.setText(boardInfo.bootVer);
                break;
            }
            case 1: {
                titleTV.setText("AppVer");
                contentTV.setText(boardInfo.appVer);
                break;
            }
            case 2: {
                titleTV.setText("DatabaseVer");
                contentTV.setText(boardInfo.databaseVer);
                break;
            }
            case 3: {
                titleTV.setText("HwVer");
                contentTV.setText(boardInfo.hwVer);
                break;
            }
            case 4: {
                String currentState;
                // Only the value 0x01 shows "App"; any other value, such as 0x00 or 0x02, shows
                // "BOOT".
                if (boardInfo.currentState == 0x01) {
                    currentState = "App";
                } else {
                    currentState = "BOOT";
                }
                titleTV.setText("CurrentState");
                contentTV.setText(currentState);
                break;
            }
            case 5: {
                titleTV.setText("ProductType");
                contentTV.setText(boardInfo.productType);
                break;
            }
            case 6: {
                titleTV.setText("SN");
                contentTV.setText(boardInfo.sn);
                break;
            }
            case 7: {
                titleTV.setText("Index");
                ClientInfo clientInfo = DataManager.getInstance().getClientInfo();
                // When there is no client info, the value text for this row is not set.
                if (clientInfo != null) {
                    contentTV.setText(clientInfo.client_code);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null board gives an empty list, which also keeps onBindViewHolder from reading fields
        // of a null record.
        if (boardInfo == null) {
            return 0;
        }
        return 8;
    }

    public void setBoardInfo(BoardInfo boardInfo) {
        this.boardInfo = boardInfo;
        // Rebinds all eight rows, since any field of the new record may differ.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;
        TextView contentTV;

        public ViewHolder(View view) {
            super(view);
            titleTV = view.findViewById(R.id.cell_title);
            contentTV = view.findViewById(R.id.cell_content_tv);
        }
    }
}
