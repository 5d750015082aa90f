package com.solrodor.deepfakeapp.network
