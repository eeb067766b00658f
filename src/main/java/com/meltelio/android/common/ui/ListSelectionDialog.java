/*
 * Lets the user pick one string from a titled list passed in the starting Intent, or type a value
 * into an edit field. Tapping a row copies its text into the field. OK returns the field's text
 * under RESULT_EXTRA_SELECTION with RESULT_OK, and Cancel returns RESULT_CANCELED with no data.
 * Both buttons hide the soft keyboard before finishing.
 */
package com.meltelio.android.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelio.android.common.R;
import com.meltelio.android.common.utils.AndroidUtils;

public class ListSelectionDialog extends Activity {
    public static final String EXTRA_LIST_CONTENT = "ExtraListContent";
    public static final String EXTRA_HEADER = "ExtraHeader";
    public static final String RESULT_EXTRA_SELECTION = "ResultExtraSelection";
    
    private ListView contentList;
    private EditText currentSelection;
    private TextView title;
    private Button okButton;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_selection_dialog);
        
        Intent intent = getIntent();
        
        String[] items = intent.getStringArrayExtra(EXTRA_LIST_CONTENT);
        
        // Must run after setContentView, because the lookups search the inflated layout, and
        // before any of the fields is used below.
        initializeControls();
        
        // The adapter is final so the item click listener can read rows by position from it.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, items);
        
        title.setText(intent.getStringExtra(EXTRA_HEADER));
        // Preselects the first item; with an empty history the field starts empty.
        if (!arrayAdapter.isEmpty()) {
            currentSelection.setText(arrayAdapter.getItem(0));
        }
        
        contentList.setAdapter(arrayAdapter);
        
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                currentSelection.setText(arrayAdapter.getItem(position));
            }
        });
        
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // The result is whatever the field holds at the time of the click, which may be
                // typed text that is not in the list, or an empty string.
                result.putExtra(RESULT_EXTRA_SELECTION, currentSelection.getText().toString());
                setResult(RESULT_OK, result);
                // The keyboard is hidden while the activity still has its focused view, whose
                // window token the helper needs.
                AndroidUtils.hideSoftKeyboard(ListSelectionDialog.this);
                finish();
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                AndroidUtils.hideSoftKeyboard(ListSelectionDialog.this);
                finish();
            }
        });
    }
    
    /**
     * Binds the view fields to ids from list_selection_dialog; the casts expect the layout to
     * declare these widget types.
     */
    private void initializeControls() {
        contentList = (ListView) findViewById(R.id.list_selection_dialog_history);
        currentSelection = (EditText) findViewById(R.id.list_selection_dialog_last_selection);
        title = (TextView) findViewById(R.id.list_selection_dialog_title);
        okButton = (Button) findViewById(R.id.list_selection_dialog_ok);
        cancelButton = (Button) findViewById(R.id.list_selection_dialog_cancel);
    }
}
