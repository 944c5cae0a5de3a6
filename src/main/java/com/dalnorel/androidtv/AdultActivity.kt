package com.dalnorel.androidtv

import androidx.activity.ComponentActivity

class AdultActivity : ComponentActivity()
