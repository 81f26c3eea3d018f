package pl.prilatro.obvolor.portal.views;

import android.content.Context;

import pl.prilatro.obvolor.portal.R;

public class VectraTvInvisibleMediaController extends VectraTvStyledMediaController {
    public VectraTvInvisibleMediaController(Context context) {
        super(context);
        // Set after super() returns, so the parent constructor still sees its own controllerLayout.
        controllerLayout = R.layout.vectra_invisible_media_controller;
    }
}
