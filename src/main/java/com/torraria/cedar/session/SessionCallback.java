/*
 * Reports whether opening or refreshing a session succeeded or failed.
 */
package com.torraria.cedar.session;

import com.torraria.cedar.TorrariaError;

public interface SessionCallback {

    void onSuccess();

    void onError(TorrariaError error);
}
