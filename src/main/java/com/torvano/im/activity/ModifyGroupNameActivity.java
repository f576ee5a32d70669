/*
 * Screen that edits a group name and returns it to the caller. The option button sends the entered
 * text back as GROUP_NAME, and the back button just closes.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torvano.im.R;

public class ModifyGroupNameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_group_name);
        initView();
    }
    EditText editText;
    private void initView() {
        editText = (EditText) findViewById(R.id.editText);
        findViewById(R.id.option_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString();
                Intent i = new Intent();
                i.putExtra("GROUP_NAME",name);
                // Result code 0 is RESULT_CANCELED, the same code Back produces, so callers can
                // only tell the cases apart by the GROUP_NAME extra. The text may be empty.
                ModifyGroupNameActivity.this.setResult(0,i);
                ModifyGroupNameActivity.this.finish();
            }
        });
        findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult, so the caller receives the default cancelled result with null
                // data.
                ModifyGroupNameActivity.this.finish();
            }
        });
    }
}
