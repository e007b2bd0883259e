/*
 * Builds a one-screen shop whose creation starts the SDK with a key, then sets the user id, a
 * property, a counter and a location before opening the "Shop" screen and logging two events, so
 * those rows already carry the user data. Tapping Buy logs a screen action, and the card field is
 * painted over in captured frames.
 */
package com.quavabex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quavabex.Quavabex;

import java.util.Map;

/**
 * A one-screen shop app that uses the SDK as any app would.
 */
public class ExampleActivity extends Activity {
    /**
     * Public so a driver outside the class can type into the field and find the button's position.
     */
    public EditText card;
    public Button buy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Material_Light_NoActionBar);

        Quavabex.start("demo-key");
        Quavabex.setUserId("user-42");
        Quavabex.setUserProperty("plan", "gold");
        Quavabex.incUserProperty("launches", 1);
        Quavabex.setLocation(52.52, 13.40, 5f, 3f);
        Quavabex.setLocationDescription("Berlin office");
        Quavabex.startScreen("Shop");
        Quavabex.addEvent("catalog_loaded");
        Quavabex.addEvent("promo_shown", Map.of("promo", "winter"));

        card = new EditText(this);
        card.setHint("Card number");
        buy = new Button(this);
        buy.setText("Buy");
        // Only whether the field holds text goes into the action, so the typed card number itself
        // is never logged.
        buy.setOnClickListener(view -> Quavabex.addScreenAction("buy", Map.of("item", "book", "card_given", card.length() > 0)));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(card);
        layout.addView(buy);
        setContentView(layout);
        // Card numbers never reach a screenshot.
        Quavabex.markViewAsSensitive(card);
    }
}
