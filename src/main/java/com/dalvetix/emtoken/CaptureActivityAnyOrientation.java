package com.dalvetix.emtoken;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Capture activity used by the QR code scanner.
 */
public class CaptureActivityAnyOrientation extends CaptureActivity {
}
