/*
 * Builds each row of a list of check items, showing the check-in and check-out times and putting
 * the row into one of three states based on those fields. Clicks are passed back to the owning
 * CheckActivity, which carries out delete, check-in or check-out for the row's item. The nested
 * holder class finds each row's child views once.
 */
package com.melnebex.hseq.check;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.models.CheckItem;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

public class CheckItemAdapter extends BaseAdapter<CheckItem> {
    private static final String TAG = "CheckItemAdapter";

    /**
     * Owning activity: it receives the row actions and supplies the resources for the state
     * colours.
     */
    private final CheckActivity checkActivity;


    public CheckItemAdapter(CheckActivity checkActivity) {
        this.checkActivity = checkActivity;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        CheckItem item = getData(i);

        // The passed-in view is not reused. A fresh row is inflated on each call, so every row
        // starts from the layout's defaults before the branches below change it.
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_click_checkitem, viewGroup, false);
        CheckItemAdapter.ViewHolder h = new ViewHolder(view);
        view.setTag(h);

        // Removal is offered only for editable items whose check-out is still empty.
        if (item.isEdit() && StringUtils.isEmpty(item.getCheck_out())) {
            h.click_remove.setVisibility(View.VISIBLE);
            h.click_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkActivity.delete(item);
                }
            });
        } else {
            h.click_remove.setVisibility(View.GONE);
        }

        // Both times are held as numeric strings, parsed to long and formatted by
        // Utils.getDateByLong. A null check-in shows as blank.
        h.tv_checkintime.setText(item.getCheck_in() != null ? Utils.getDateByLong(Long.parseLong(item.getCheck_in())) : "");
        h.tv_checkouttime.setText(!StringUtils.isEmpty(item.getCheck_out()) ? Utils.getDateByLong(Long.parseLong(item.getCheck_out())) : "");

        // The states are: check-in of at least three characters plus check-out longer than three
        // means finished; check-in alone leaves only check-out clickable; anything else offers
        // only check-in. For example, check-in "12345" with check-out "0" has a one-character
        // check-out, so the row still counts as open.
        if (!StringUtils.isEmpty(item.getCheck_in()) && item.getCheck_in().length() >= 3) {
            if (!StringUtils.isEmpty(item.getCheck_out()) && item.getCheck_out().length() > 3) {
                //已完成，无点击事件
                h.ll_checkin.setBackgroundColor(checkActivity.getResources().getColor(no.melnebex.mellorautils.R.color.red));
                h.ll_checkout.setBackgroundColor(checkActivity.getResources().getColor(no.melnebex.mellorautils.R.color.green));
                h.ll_checkin.setClickable(false);
                h.ll_checkout.setClickable(false);
                //自动check out
                if (item.getInout_status() != null && item.getInout_status().equals("out_auto")) {
                    h.iv_checkout.setImageResource(R.drawable.checkoutauto);
                } else {
                    // Any other status, including null, gets the ordinary check-out icon.
                    h.iv_checkout.setImageResource(R.drawable.checkout);
                }
            } else {
                h.ll_checkin.setBackgroundColor(checkActivity.getResources().getColor(no.melnebex.mellorautils.R.color.red));
                h.ll_checkout.setBackgroundColor(checkActivity.getResources().getColor(no.melnebex.mellorautils.R.color.grey));
                h.ll_checkout.setBackgroundResource(R.drawable.bt_transparency_grey);
                h.ll_checkin.setClickable(false);
                h.ll_checkout.setClickable(true);
                h.ll_checkout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkActivity.checkout(item);
                    }
                });
            }
        } else {
            h.ll_checkin.setBackgroundColor(checkActivity.getResources().getColor(no.melnebex.mellorautils.R.color.grey));
            h.ll_checkin.setBackgroundResource(R.drawable.bt_transparency_grey);
            h.ll_checkin.setClickable(true);
            // INVISIBLE rather than GONE keeps the check-out cell's space, so the row keeps the
            // same layout as rows that show it.
            h.ll_checkout.setVisibility(View.INVISIBLE);
            h.ll_checkin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkActivity.checkin(item);
                }
            });
        }

        return view;
    }

    /**
     * The empty-string concatenation turns a null argument into the text "null" before it is
     * logged.
     */
    void log(String string){
        Log.d(TAG,""+string);
    }

    /**
     * Holds a row's child views, looked up once when the row is inflated. The casts assume the
     * layout's view types.
     */
    class ViewHolder {
        View rootView;
        TextView tv_checkintime;
        TextView tv_checkouttime;
        LinearLayout ll_checkin;
        LinearLayout ll_checkout;
        ImageButton click_remove;
        ImageView iv_checkout;

        public ViewHolder(View view) {
            this.rootView = view;
            tv_checkintime = (TextView) findView(R.id.tv_checkintime);
            tv_checkouttime = (TextView) findView(R.id.tv_checkouttime);
            ll_checkin = (LinearLayout) findView(R.id.ll_checkin);
            ll_checkout = (LinearLayout) findView(R.id.ll_checkout);
            click_remove = (ImageButton) findView(R.id.click_remove);
            iv_checkout = (ImageView) findView(R.id.iv_checkout);
        }


        public View findView(int id) {
            return rootView.findViewById(id);
        }


    }

}
