/*
 * Stores the running application in a static field during onCreate so code without a Context can
 * reach it.
 */
package ar.com.soltator.ezturnscast;

import android.content.Context;

import base.BaseApplication;

public class App extends BaseApplication{

    protected static App instance;


    /**
     * Static, so the count is shared process-wide despite instance accessors.
     */
    protected static int turns = 0;

    public static Context getAppContext(){
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    public int getTurns() {
        return turns;
    }

    public void setTurns(int turns) {
        App.turns = turns;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;
    }
}
