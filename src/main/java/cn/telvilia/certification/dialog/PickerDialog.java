/*
 * A list dialog for choosing one entry from a string array. Each entry is shown with its first two
 * characters removed and the given position is scrolled into view. A tap reports the tapped
 * position to the close listener before closing; the cancel button closes without calling the
 * listener.
 */
package cn.telvilia.certification.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import cn.telvilia.certification.R;
import cn.telvilia.certification.tools.OnCloseDialogListener;

public class PickerDialog extends Dialog implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    private ListView lvPicker;
    private Button btnCancel;
    private OnCloseDialogListener mOnCloseDialogListener;

    /**
     * Every element of data must be non-null and at least two characters long, or substring(2)
     * throws. selection only sets the scroll position and does not mark an item as chosen.
     */
    public PickerDialog(Context context, String[] data, int selection,
                        OnCloseDialogListener closeDialogListener) {
        super(context, R.style.Dialog_No_Title);
        setContentView(R.layout.dialog_picker);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        mOnCloseDialogListener = closeDialogListener;
        lvPicker = (ListView) findViewById(R.id.lvPicker);
        String[] addr = new String[data.length];
        for (int i = 0; i < data.length; i++) {
            addr[i] = data[i].substring(2);// drop the two-character prefix
        }

        ArrayAdapter<String> aaData = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, addr);
        lvPicker.setAdapter(aaData);
        lvPicker.setSelection(selection);
        lvPicker.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position indexes both the shown list and the caller's original array, because
        // entries are trimmed but never reordered or dropped; a tap on row 3 refers to data[3].
        mOnCloseDialogListener.onCloseDialog(position);
        hide();
        dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            hide();
            dismiss();
        }
    }
}
