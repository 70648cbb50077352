package com.example.creekhealth

import android.app.Activity

open class CreekWXEntryActivity : Activity()
