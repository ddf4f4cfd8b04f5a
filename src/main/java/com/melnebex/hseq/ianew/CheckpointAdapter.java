/*
 * Renders the answer buttons for one checkpoint, one row per data position, and colours the button
 * that matches the checkpoint's stored answer. getView inflates a fresh row for each position and
 * styles it only when the Checkpoint reports a checkpoint type. The shared IACheckpointType then
 * picks the layout: number and number_parent label buttons from the comma-separated value2, while
 * yesno uses fixed Yes, No and NA texts. setCheckpoint swaps the answer being highlighted, and
 * rows drawn after the swap use it.
 */
package com.melnebex.hseq.ianew;

import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lai.library.ButtonStyle;
import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.editor.model.IACheckpointType;
import com.melnebex.hseq.models.Checkpoint;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.StringUtils;

public class CheckpointAdapter extends BaseAdapter<String> {
    private static final String TAG = "CheckpointAdapter";
    private final CheckpointNewActivity context;
    private final IACheckpointType checkpointType;

    private Checkpoint checkpoint;

    public CheckpointAdapter(CheckpointNewActivity context, IACheckpointType checkpointType, Checkpoint checkpoint){
        this.context = context;
        this.checkpointType = checkpointType;
        this.checkpoint = checkpoint;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        String obj = getData(position);

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checkpoint,parent,false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        // Rows for other types, such as thumb, or for checkpoints that do not report a checkpoint
        // type, come back with the layout's default button, neither labelled nor coloured.
        if(checkpoint.isCheckpointType()) {
            if (checkpointType.getValue().equals("number") ||
                    checkpointType.getValue().equals("number_parent")) {
                updateNumberUI(position, holder, obj);
            } else if (checkpointType.getValue().equals("yesno")) {
                updateYesnoUI(position, holder, obj);
            }
        }
        return view;
    }

    void log(String log){
        Log.d(TAG, ""+log);
    }

    /**
     * Labels the button with the value2 entry at this position. It colours the button with the
     * app's main colour only when that entry, read as an integer, equals the stored checkpoint
     * value. For example, with value2 set to 1,2,3,4,5, position 2 shows 3 and is highlighted when
     * getCheckpoint returns 3; other rows stay grey. The adapter's data must not have more
     * positions than value2 has entries. Empty entries are never parsed, so the empty slot in 1,,3
     * stays grey.
     */
    private void updateNumberUI(int position, ViewHolder holder, String obj) {
        String[] answers = checkpointType.getValue2().split(",");

        holder.checkpoint.setNormalColor(no.melnebex.mellorautils.R.color.grey);
        holder.checkpoint.setText(answers[position]);

        for(int i =0 ;i<answers.length;i++){
            if(!StringUtils.isEmpty(answers[i])) {
                if(checkpoint.getCheckpoint() == Integer.parseInt(answers[i]) && position == i) {
                    holder.checkpoint.setNormalColor(AppConfiguration.getMainColor(context));
                    break;
                }
            }
        }
    }

    /**
     * Maps positions 0, 1 and 2 to Yes, No and NA, and any later position also shows NA. It
     * highlights the row whose stored value is the position plus one, so a stored 2 highlights No
     * and a stored 0 highlights nothing.
     */
    private void updateYesnoUI(int position, ViewHolder holder, String obj) {
        holder.checkpoint.setNormalColor(no.melnebex.mellorautils.R.color.grey);
        holder.checkpoint.setTextSize(18);
        String title;
        Resources res = context.getResources();
        switch (position){
            case 0:
                title = res.getString(R.string.Yes);
                break;
            case 1:
                title = res.getString(no.melnebex.mellorautils.R.string.No);
                break;
            default:
                title = res.getString(R.string.NA);
                break;
        }
        holder.checkpoint.setText(title);

        if(checkpoint.getCheckpoint() == 1 && position == 0){
            holder.checkpoint.setNormalColor(AppConfiguration.getMainColor(context));
        }else if(checkpoint.getCheckpoint() == 2 && position == 1){
            holder.checkpoint.setNormalColor(AppConfiguration.getMainColor(context));
        }else if(checkpoint.getCheckpoint() == 3 && position == 2){
            holder.checkpoint.setNormalColor(AppConfiguration.getMainColor(context));
        }
        if(title.equals(context.getResources().getString(R.string.NA)) && context.getResources().getString(R.string.NA).length() > 5){    // Decrease text size
            holder.checkpoint.setTextSize(10);
        }

    }

    class ViewHolder {
        private View rootView;
        private ButtonStyle checkpoint;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.checkpoint = (ButtonStyle) this.findView(R.id.checkpoint);
        }
        public View findView(int resId) {
            return this.rootView.findViewById(resId);
        }
    }

    public Checkpoint getCheckpoint() {
        return this.checkpoint;
    }

    public void setCheckpoint(Checkpoint checkpoint) {
        this.checkpoint = checkpoint;
    }

}
