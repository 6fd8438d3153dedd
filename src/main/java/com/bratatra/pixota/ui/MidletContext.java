package com.bratatra.pixota.ui;

import com.bratatra.pixota.model.AppState;

/**
 * What an image browser needs of the application that shows it.
 */
public interface MidletContext {

    AppState getAppState();

    PixotaMIDlet getMidlet();
}
