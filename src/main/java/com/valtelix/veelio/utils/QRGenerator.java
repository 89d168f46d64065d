/*
 * Builds QR code bitmaps, including Wi-Fi join codes in the WIFI: text format from a
 * WifiConfiguration. getSecurity reduces the key management flags to one of four security levels,
 * getSecurityType turns that into the T: field, and generateWifiQR assembles the text and passes
 * it to TextToImageEncode for a 500 by 500 image.
 */
package com.valtelix.veelio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.valtelix.veelio.R;

public class QRGenerator {

    // variable
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    private Context context;
    // dimensional image
    public static final int QRcodeWidth = 500;

    public QRGenerator(Context context) {
        this.context = context;
    }

    // encoding string phrase to qr code
    public Bitmap TextToImageEncode(String Value) throws WriterException {
        Bitmap bitmap = null;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // On a WriterException a toast is shown and null is returned instead of rethrowing, so
            // callers must check for null.
            BitMatrix bitMatrix = multiFormatWriter.encode(Value, BarcodeFormat.QR_CODE, QRcodeWidth, QRcodeWidth);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
            Utils.showToast(this.context, Utils.getString(R.string.error_qr));
        }
        return bitmap;
    }

    // get security type
    public static int getSecurity(WifiConfiguration config) {
        // Checks run in order, so a configuration allowing both PSK and EAP counts as PSK.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) || config.allowedKeyManagement.get(4)) { // 4: WPA2_PSK
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        // Without PSK or EAP, a first WEP key makes it WEP; otherwise the network is open.
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }
    public static String getSecurityType(WifiConfiguration config) {
        String type = null;
        // EAP has no case and falls to default, so an EAP network gets nopass just like an open
        // one.
        switch (QRGenerator.getSecurity(config)) {
            case SECURITY_WEP:
                type = "WEP";
                break;
            case SECURITY_PSK:
                type = "WPA";
                break;
            case SECURITY_NONE:
            default:
                type = "nopass";
                break;
        }
        return type;
    }

    public Bitmap generateWifiQR(WifiConfiguration wifiConfiguration) throws WriterException {
        // WEP takes the first WEP key as password and every other type the pre-shared key, which,
        // if null, becomes empty through escape. Example: WPA with SSID field Home and key a;b
        // gives WIFI:T:WPA;S:Home;P:a\;b;;
        String password = (QRGenerator.getSecurity(wifiConfiguration) == SECURITY_WEP) ? wifiConfiguration.wepKeys[0] : wifiConfiguration.preSharedKey;
        String connectionInfo = "WIFI:T:" + QRGenerator.getSecurityType(wifiConfiguration) + ";S:" + escape(wifiConfiguration.SSID) + ";P:" + escape(password) + ";;";

        return TextToImageEncode(connectionInfo);
    }

    // The WIFI: format takes \ ; , : and " in a value only behind a backslash; a missing value stays empty.
    private static String escape(String value) {
        return (value != null) ? value.replaceAll("([\\\\;,:\"])", "\\\\$1") : "";
    }


}
