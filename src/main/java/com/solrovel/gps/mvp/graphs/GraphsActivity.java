package com.solrovel.gps.mvp.graphs;

import androidx.appcompat.app.AppCompatActivity;

public class GraphsActivity extends AppCompatActivity {
}
