/*
 * Menu screen whose six buttons each open one game activity with an explicit intent. Each click
 * starts a new activity for the chosen game; no extras are passed.
 */
package com.jalsario.tower;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Each button id maps to one activity class; adding a game means adding a view to
        // activity_main and one listener here.
        findViewById(R.id.dropDom).setOnClickListener(v -> startActivity(new Intent(this, DropDomActivity.class)));
        findViewById(R.id.dropTheNumber).setOnClickListener(v -> startActivity(new Intent(this, DropTheNumberActivity.class)));
        findViewById(R.id.tRex).setOnClickListener(v -> startActivity(new Intent(this, TRexActivity.class)));
        findViewById(R.id.blockJewels).setOnClickListener(v -> startActivity(new Intent(this, BlockJewelsActivity.class)));
        findViewById(R.id.rings).setOnClickListener(v -> startActivity(new Intent(this, RingsActivity.class)));
        findViewById(R.id.make7).setOnClickListener(v -> startActivity(new Intent(this, Make7Activity.class)));
    }
}
