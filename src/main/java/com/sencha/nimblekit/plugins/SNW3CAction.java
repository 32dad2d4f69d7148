/*
 * Base type for plugin actions, each of which must handle activity results.
 */
package com.sencha.nimblekit.plugins;

import android.content.Intent;

public abstract class SNW3CAction {
    public String	result = null;

    abstract public void onActivityResult(int requestCode, int resultCode, Intent intent);
}
