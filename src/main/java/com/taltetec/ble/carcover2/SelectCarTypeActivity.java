/*
 * Builds its list in code with no layout file, fills it from the car_types array and finishes as
 * soon as a row is tapped, handing back one integer.
 */
package com.taltetec.ble.carcover2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 选择车型: the numbered car types; the pick goes back to MainActivity as "CarType".
 */
public class SelectCarTypeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.car_types)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is 0-based, so the first row sends 1 and the fifth sends 5; the result
                // code is MainActivity's own constant, not RESULT_OK, so the receiver must check
                // for that constant.
                setResult(MainActivity.SELECT_CAR_RESPONSE, new Intent().putExtra("CarType", position + 1));
                finish();
            }
        });
        setContentView(listView);
    }
}
