/*
 * Lets the user enter a network name and password, stores them as a Settings record, turns the
 * device's Wi-Fi hotspot on with those values, and shows a QR code for the network. Saved values
 * are loaded into the fields at start, and the hotspot and code are produced right away. After
 * that, the generate button is enabled only while both fields hold text, and it rejects passwords
 * shorter than eight characters. The hotspot is configured on a background thread, which then
 * posts the QR bitmap back to the UI thread.
 */
package com.valtelix.veelio;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.valtelix.veelio.models.settings.Settings;
import com.valtelix.veelio.utils.MyModalActivity;
import com.valtelix.veelio.utils.QRGenerator;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.controls.MyButton;
import com.valtelix.veelio.utils.controls.MyEditText;

import java.lang.reflect.Method;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_settings)
public class SettingsActivity extends MyModalActivity {

    @ViewById
    MyEditText editTextSSID, editTextPasswordWifi;
    @ViewById
    ImageView imageViewQR;
    @ViewById
    MyButton btnGenerate;

    @Override
    @AfterViews
    protected void init() {
        super.init();
        setTitle(Utils.getString(R.string.action_settings));

        // Starts disabled. Setting the saved values below fires the text-change handler, which
        // enables the button when both fields are non-empty.
        btnGenerate.setEnabled(false);

        // When find returns null, the fields stay empty and neither a hotspot nor a QR code is
        // produced.
        Settings settings = new Settings().find();
        if (settings != null) {
            editTextSSID.setText(settings.getSsid());

            editTextPasswordWifi.setText(settings.getWifiPassword());

            generateQR();
        }
    }

    @AfterTextChange({R.id.editTextSSID, R.id.editTextPasswordWifi})
    void afterTextChangedOnSomeTextViews() {
        // Only emptiness is checked here; the eight-character rule is applied on click.
        if (editTextSSID.getText().toString().isEmpty() || editTextPasswordWifi.getText().toString().isEmpty()) {
            btnGenerate.setEnabled(false);
        } else {
            btnGenerate.setEnabled(true);
        }
    }

    @Click(R.id.btnGenerate)
    void btnGenerateClick(){
        // A password under eight characters only shows a toast, and nothing is saved or started.
        if (editTextPasswordWifi.getText().toString().length() < 8) {
            Utils.showToast(this, Utils.getString(R.string.error_8_characters));
        } else {
            generateQR();
        }
    }

    private void generateQR() {
        // Requires both fields to be non-empty. The startup path reaches here without the length
        // check that the button applies.
        if (!editTextSSID.getText().toString().isEmpty() && !editTextPasswordWifi.getText().toString().isEmpty()) {
            Settings settings = new Settings(editTextSSID.getText().toString(), editTextPasswordWifi.getText().toString());
            // Saved before the hotspot attempt, so the values persist even if enabling fails.
            settings.saveIt();

            enableWifiAP(editTextSSID.getText().toString(), editTextPasswordWifi.getText().toString());
        }
    }

    private void enableWifiAP(final String SSID, final String wifiPass){
        // Each call starts a new thread for the hotspot setup and QR generation. Only the bitmap
        // update returns to the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiConfiguration wifiConfiguration = new WifiConfiguration();
                wifiConfiguration.SSID = SSID;
                wifiConfiguration.preSharedKey = wifiPass;
                wifiConfiguration.hiddenSSID = false;
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                // WPA2_PSK, hidden in the public SDK
                wifiConfiguration.allowedKeyManagement.set(4);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                try {
                    // setWifiApEnabled is found by reflection on the manager's runtime class. Any
                    // exception from the lookup or the call is logged, and the QR code is still
                    // produced.
                    Method setWifiApMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    setWifiApMethod.invoke(wifiManager, wifiConfiguration, true);
                } catch (Exception e) {
                    Log.e(this.getClass().toString(), "", e);
                }

                final QRGenerator generator = new QRGenerator(getApplicationContext());

                runOnUiThread(new Runnable() {
                    public void run(){
                        try {
                            // Encodes the same configuration object that was passed to the hotspot
                            // call.
                            imageViewQR.setImageBitmap(generator.generateWifiQR(wifiConfiguration));
                        } catch (WriterException e) {
                            // An encoding failure leaves the previous image in place and only
                            // prints the stack trace.
                            e.printStackTrace();
                        }
                    }
                });

            }
        });

        thread.start();
    }
}
