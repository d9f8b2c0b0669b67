// Stand-in for the phone's DoJa runtime (com.nttdocomo.ui.IApplication): the running i-appli, with the
// arguments, parameters, launch type and source URL the host (doja.host.Main) gave it. Launching the
// browser or another application prints what the phone would open.
package com.nttdocomo.ui;

import java.util.Hashtable;

public abstract class IApplication {
    public static final int LAUNCHED_FROM_MENU = 0;
    public static final int LAUNCHED_FROM_TIMER = 2;
    public static final int LAUNCHED_FROM_BROWSER = 5;

    public static final int LAUNCH_BROWSER = 1;
    public static final int LAUNCH_IAPPLI = 4;
    public static final int LAUNCH_BROWSER_SUSPEND = 21;

    private static IApplication current;

    private String[] args = new String[0];
    private Hashtable params = new Hashtable();
    private int launchType;
    private String sourceURL;
    private volatile boolean terminated;

    public static IApplication getCurrentApp() {
        return current;
    }

    /** Stand-in only: what the phone sets before start(), as the host read it from the .jam and the command line. */
    public static void setUp(IApplication app, String[] args, Hashtable params, int launchType, String sourceURL) {
        app.args = args;
        app.params = params;
        app.launchType = launchType;
        app.sourceURL = sourceURL;
        current = app;
    }

    public abstract void start();

    public String[] getArgs() {
        return args;
    }

    public String getParameter(String name) {
        return (String) params.get(name);
    }

    public int getLaunchType() {
        return launchType;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    /**
     * Only sets a flag here, which the host checks between input lines; on the phone the
     * application ends.
     */
    public void terminate() {
        terminated = true;
    }

    /** Stand-in only: whether terminate() was called. */
    public boolean isTerminated() {
        return terminated;
    }

    /**
     * Opens the phone's browser (args[0] = URL) or another i-appli (args = its id and arguments). Here it
     * prints what would be opened; LAUNCH_BROWSER and LAUNCH_IAPPLI end this application, as on the phone.
     */
    public void launch(int type, String[] args) {
        StringBuffer sb = new StringBuffer(type == LAUNCH_IAPPLI ? "[launch i-appli]" : "[launch browser]");
        for (int i = 0; i < args.length; i++) {
            sb.append(' ').append(args[i]);
        }
        System.out.println(sb);
        if (type != LAUNCH_BROWSER_SUSPEND) {
            terminate();
        }
    }
}
