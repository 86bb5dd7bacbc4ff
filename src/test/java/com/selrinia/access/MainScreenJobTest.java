package com.selrinia.access;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrinia.access.ui.MainActivity;

import org.junit.Test;

public class MainScreenJobTest extends AppTest {

    static JsonObject offer(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    static String count(MainActivity main) {
        return ((TextView) main.findViewById(R.id.number_of_keys)).getText().toString();
    }

    @Test
    public void keysAreListed() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        backend.offerKey(email, offer("{name:'Front door', configs:[{tech:'MIFARE',mifare:{variant:'DESFIRE_EV1',size:4096}}]}"));
        backend.offerKey(email, offer("{name:'Garage', approval:false, configs:[{tech:'MIFARE',mifare:{variant:'CLASSIC',size:1024}}]}"));
        backend.offerKey(email, offer("{name:'Old gym', approval:false, validTo:'2020-01-01T00:00:00.000Z', configs:[{tech:'MIFARE',mifare:{variant:'CLASSIC',size:1024}}]}"));
        MainActivity shown = main;
        waitFor("three keys", () -> "3".equals(count(shown)));
        AppStart.print(main);
    }
}
