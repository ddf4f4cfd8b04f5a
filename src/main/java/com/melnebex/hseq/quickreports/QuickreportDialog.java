/*
 * Shows a title-less dialog listing two quick-report form names, and on a tap closes itself and
 * passes the chosen form's 1-based number to the registered listener.
 */
package com.melnebex.hseq.quickreports;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnebex.hseq.setting.QuickReportsAdapter;

import java.util.Arrays;
import java.util.List;

import no.melnebex.hseq.steconfer.R;

public class QuickreportDialog extends Dialog {

    private QuickreportListener listener;
    private List<String> quickreports;
    private Context context;

    public void setListener(QuickreportListener listener) {
        this.listener = listener;
    }

    public QuickreportDialog(Context context){

        super(context);
        this.context = context;
        // List order sets the numbers: form1 becomes 1 and form2 becomes 2.
        quickreports = Arrays.asList(context.getString(R.string.form1), context.getString(R.string.form2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.quickreport_dialog);
        ListView lv = (ListView)findViewById(R.id.listview);
        lv.setAdapter(new QuickReportsAdapter(context, quickreports));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                QuickreportDialog.this.dismiss();
                // Row position i is 0-based, so i+1 gives the form number; setListener must be
                // called first, since the listener is invoked without a null check.
                QuickreportDialog.this.listener.onQuickreportSelected(i+1);
            }
        });
    }

    public interface QuickreportListener{
        public void onQuickreportSelected(int sort);
    }
}
