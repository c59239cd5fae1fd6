/*
 * Session lifecycle states; OPEN becomes EXPIRED once the token lifetime passes.
 */
package com.torraria.cedar.session;

public enum SessionState {
    CLOSED, OPEN, EXPIRED
}
