/*
 * Drives macOS desktop features (dock badge and icon, attention requests, foreground,
 * about/preferences/quit menus, full-screen events) through reflection on the com.apple.eawt
 * classes, so nothing links to them at compile time. One shared application object is created
 * lazily under a lock by initLegacyOSX, and each instance method calls it before looking up and
 * invoking a method on that object. Callbacks come back through java.lang.reflect.Proxy objects
 * whose handlers dispatch by method name to the caller's listener or Supplier. Full-screen proxies
 * are tracked per window so that they can be unregistered later.
 */
package multirelease.ostools;

import java.awt.Image;
import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.function.Supplier;

public class DesktopUtilMR implements DesktopUtilInterface
{
    public final static DesktopUtilMR INSTANCE = new DesktopUtilMR();
    
    /**
     * Guards only the lazy creation of macOSXApplication, which is shared by every instance and by
     * the static setHandler.
     */
    private static final Object APPLICATION_LOCK = new Object();
    
    private static Object macOSXApplication;
    
    @Override
    public void setAppEventListener(SHAppEventListener listener) throws Exception
    {
        // Must run first, because the reflective lookups below dereference macOSXApplication and
        // it stays null until initialized.
        initLegacyOSX();
        
        //We do this using interface proxies. This allows the code to compile on
        //all platforms (i.e., not require the Apple EAWT classes).
        
        Class appEventListenerClass = Class.forName("com.apple.eawt.AppEventListener");
        Class listenerClass = null;
        Class reopenedListenerClass = null;
        
        listenerClass = Class.forName("com.apple.eawt.AppForegroundListener");
        reopenedListenerClass = Class.forName("com.apple.eawt.AppReOpenedListener");
        
        // The method is resolved by its AppEventListener parameter type, and the same Method is
        // reused below for both proxies.
        Method addAppEventListenerMethod = macOSXApplication.getClass().getMethod("addAppEventListener", new Class[] { appEventListenerClass });
        
        // Dispatches by method name only, so any interface method other than the two foreground
        // callbacks and equals falls through to return null.
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { listenerClass }, (proxy1, method, args) ->
        {
            if(method.getName().equals("appMovedToBackground"))
            {
                listener.appMovedToBackground();
            }
            else if(method.getName().equals("appRaisedToForeground"))
            {
                listener.appRaisedToForeground();
            }
            else if(method.getName().equalsIgnoreCase("equals"))
            {
                // Proxy equality is identity: a proxy equals only itself.
                return proxy1 == args[0];
            }
            
            return null;
        });
        
        addAppEventListenerMethod.invoke(macOSXApplication, new Object[] { proxy });
        
        // Reopen events use a separate proxy, so after this method returns the application holds
        // two listeners that both forward to the same SHAppEventListener.
        proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { reopenedListenerClass }, (proxy1, method, args) ->
        {
            if(method.getName().equals("appReOpened"))
            {
                listener.appReOpened();
            }
            else if(method.getName().equalsIgnoreCase("equals"))
            {
                return proxy1 == args[0];
            }
            
            return null;
        });
        
        addAppEventListenerMethod.invoke(macOSXApplication, new Object[] { proxy });
    }
    
    /**
     * Creates the application object at most once; if the class lookup or constructor throws, the
     * field stays null and the next call tries again.
     */
    private static void initLegacyOSX() throws Exception
    {
        synchronized(APPLICATION_LOCK)
        {
            if(macOSXApplication == null)
            {
                Class applicationClass = Class.forName("com.apple.eawt.Application");

                // Uses the public no-argument constructor; the null arrays stand for an empty
                // parameter list and an empty argument list.
                macOSXApplication = applicationClass.getConstructor((Class[])null).newInstance((Object[])null);
            }
        }
    }

    @Override
    public void setAppIconBadge(String badge) throws Exception
    {
        initLegacyOSX();

        Method setDockIconBadgeMethod = macOSXApplication.getClass().getDeclaredMethod("setDockIconBadge", new Class[] { String.class });

        setDockIconBadgeMethod.invoke(macOSXApplication, new Object[] { badge });
    }
    
    @Override
    public void setAppImage(Image image) throws Exception
    {
        initLegacyOSX();
        
        Method method = macOSXApplication.getClass().getMethod("setDockIconImage", new Class[] { Image.class });
        
        method.invoke(macOSXApplication, new Object[] { image });
    }

    @Override
    public void requestUserAttention(boolean isCritical, boolean enabled) throws Exception
    {
        initLegacyOSX();

        Method requestUserAttentionMethod = macOSXApplication.getClass().getDeclaredMethod("requestUserAttention", new Class[] { Boolean.TYPE });

        // Only isCritical is passed, as the single boolean argument.
        requestUserAttentionMethod.invoke(macOSXApplication, new Object[] { isCritical });
    }

    @Override
    public void setProgressValue(int progressValue) throws Exception
    {
        // Always fails, so callers must be ready to catch UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestForeground(boolean moveAllWindowsForeward) throws Exception
    {
        initLegacyOSX();

        Method method = macOSXApplication.getClass().getMethod("requestForeground", new Class[] { Boolean.TYPE });

        method.invoke(macOSXApplication, new Object[] { moveAllWindowsForeward });
    }
    
    @Override
    public void setAboutHandler(Supplier<Boolean> action) throws Exception
    {
        // For example, a non-null supplier registers a handleAbout handler and then enables the
        // menu with true, while null registers nothing and disables the menu with false.
        boolean enableAboutMenu = action != null;
        
        if(enableAboutMenu)
        {
            setHandler(new GenericLegacyOSXHandler("handleAbout", action));
        }

        // This dereferences the application object directly, so it is initialized here, because
        // setHandler does not run for a null action.
        initLegacyOSX();
        Method enableAboutMethod = macOSXApplication.getClass().getDeclaredMethod("setEnabledAboutMenu", new Class[] { Boolean.TYPE });

        enableAboutMethod.invoke(macOSXApplication, new Object[] { enableAboutMenu });
    }

    @Override
    public void setPreferencesHandler(Supplier<Boolean> action) throws Exception
    {
        boolean enablePrefsMenu = action != null;
        
        if(enablePrefsMenu)
        {
            setHandler(new GenericLegacyOSXHandler("handlePreferences", action));
        }

        // As with the about menu, the application object is initialized here, because setHandler
        // does not run when the action is null.
        initLegacyOSX();
        Method enablePrefsMethod = macOSXApplication.getClass().getDeclaredMethod("setEnabledPreferencesMenu", new Class[] { Boolean.TYPE });

        enablePrefsMethod.invoke(macOSXApplication, new Object[] { enablePrefsMenu });
    }

    @Override
    public void setQuitHandler(Supplier<Boolean> action) throws Exception
    {
        // A null action registers no handler.
        if(action != null)
        {
            setHandler(new GenericLegacyOSXHandler("handleQuit", action));
        }
    }
    
    /**
     * Holds at most one registered full-screen proxy per window, so a later remove can pass the
     * exact proxy object back to EAWT.
     */
    private final HashMap<Window, Object> windowToListenerMap = new HashMap();
    
    @Override
    public void removeOSXFullScreenListener(Window window)
    {
        try
        {
            // The entry is removed before unregistering, so the map forgets the window even if the
            // reflective call below fails.
            Object proxiedListener = windowToListenerMap.remove(window);
            
            // A window with no stored proxy returns without loading any EAWT class.
            if(proxiedListener != null)
            {
                Class listenerClass = Class.forName("com.apple.eawt.FullScreenListener");
                Class fullScreenUtilities = Class.forName("com.apple.eawt.FullScreenUtilities");

                Method removeFullScreenListenerMethod = fullScreenUtilities.getMethod("removeFullScreenListenerFrom", new Class[] { Window.class, listenerClass });

                removeFullScreenListenerMethod.invoke(fullScreenUtilities, new Object[] { window, proxiedListener });
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void addOSXFullScreenListener(Window window, OSXFullScreenListener listener)
    {
        try
        {
            Class listenerClass = Class.forName("com.apple.eawt.FullScreenListener");
            
            // The proxy captures the window, so the listener receives the window itself rather
            // than the EAWT event argument.
            Object proxy = Proxy.newProxyInstance(DesktopUtilMR.class.getClassLoader(), new Class[] { listenerClass }, (proxy2, method, args) ->
            {
                if(method.getName().equals("windowEnteredFullScreen"))
                {
                    listener.windowEnteredFullScreen(window);
                }
                else if(method.getName().equals("windowExitedFullScreen"))
                {
                    listener.windowExitedFullScreen(window);
                }

                return null;
            });

            Class fullScreenUtilities = Class.forName("com.apple.eawt.FullScreenUtilities");
            
            Method addFullScreenListenerMethod = fullScreenUtilities.getMethod("addFullScreenListenerTo", new Class[] { Window.class, listenerClass });
            
            // If this throws, control jumps to the catch below and the map is left unchanged.
            addFullScreenListenerMethod.invoke(fullScreenUtilities, new Object[] { window, proxy });
            
            // The proxy is stored only after registration succeeds, so a failure leaves no stale
            // entry. Adding twice for one window unregisters the earlier proxy before replacing it
            // in the map.
            removeOSXFullScreenListener(window);
            windowToListenerMap.put(window, proxy);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean enableOSXFullscreen(Window window)
    {
        try
        {
            Class util = Class.forName("com.apple.eawt.FullScreenUtilities");
            
            Class[] params = new Class[] { Window.class, Boolean.TYPE };
            
            Method method = util.getMethod("setWindowCanFullScreen", params);
            
            // Passes true, so this method can only turn full-screen support on, never off.
            method.invoke(util, window, true);
            
            return true;
        }
        catch(ClassNotFoundException e1)
        {
            // EAWT not available on this platform
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // Reached for a missing EAWT class or any other failure; only a completed reflective call
        // returns true.
        return false;
    }
    
    /**
     * This method uses reflection to set up the links between MacOS X
     * EAWT ApplicationListener and the caller. Proxy objects are used
     * to avoid hard links to MacOS X only code.
     */
    public static void setHandler(GenericLegacyOSXHandler adapter)
    {
        // Any failure, including a missing EAWT class, is printed and swallowed, so callers such
        // as setAboutHandler go on regardless.
        try
        {
            initLegacyOSX();
            
            Class applicationListenerClass = Class.forName("com.apple.eawt.ApplicationListener");
            Method addListenerMethod = macOSXApplication.getClass().getDeclaredMethod("addApplicationListener", new Class[]{applicationListenerClass});

            // Create a proxy object around the handler we created
            Object osxAdapterProxy = Proxy.newProxyInstance(DesktopUtilMR.class.getClassLoader(), new Class[]{applicationListenerClass}, adapter);
            
            // Register the proxy as the ApplicationListener
            addListenerMethod.invoke(macOSXApplication, new Object[]{osxAdapterProxy});
        }
        catch(ClassNotFoundException cnfe)
        {
            System.out.println("This version of Mac OS X does not support the Apple EAWT.  ApplicationEvent handling has been disabled (" + cnfe + ")");
        }
        catch(Exception ex)
        {  // Likely a NoSuchMethodException or an IllegalAccessException loading/invoking eawt.Application methods
            System.out.println("Mac OS X Adapter could not talk to EAWT:");
            ex.printStackTrace();
        }
    }
    
    /**
     * Turns a call to one named ApplicationListener method into a call to a Supplier, and reports
     * the Supplier's result back to the event as its handled flag.
     */
    public static class GenericLegacyOSXHandler implements InvocationHandler
    {
        private final Supplier<Boolean> action;

        /**
         * The name of the single listener method this handler reacts to, such as handleQuit.
         */
        private String proxySignature;

        protected GenericLegacyOSXHandler(String proxySignature, Supplier<Boolean> action)
        {
            this.proxySignature = proxySignature;
            
            this.action = action;
        }
        
        /**
         * Ignores the event argument and returns the Supplier's result; subclasses can override
         * this to use the event.
         */
        public boolean callTarget(Object appleEvent) throws InvocationTargetException, IllegalAccessException
        {
            return action.get();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            // Calls to any other method, or with a different argument count, are ignored and
            // return null.
            if(isCorrectMethod(method, args))
            {
                boolean handled = callTarget(args[0]);

                // For example, a Supplier returning false makes the handler call setHandled(false)
                // on the event.
                setApplicationEventHandled(args[0],  handled);
            }

            return null;
        }

        protected boolean isCorrectMethod(Method method, Object[] args)
        {
            return (proxySignature.equals(method.getName()) && args.length == 1);
        }

        protected void setApplicationEventHandled(Object event, boolean handled)
        {
            // A null event is skipped, so callTarget's result is then not reported anywhere.
            if(event != null)
            {
                try
                {
                    Method setHandledMethod = event.getClass().getDeclaredMethod("setHandled", new Class[]{Boolean.TYPE});
                
                    setHandledMethod.invoke(event, handled);
                }
                catch(Exception ex)
                {
                    // Reflection failures are printed and swallowed, so a broken event never
                    // propagates out of the proxy call.
                    System.out.println("[OSXAdapter] was unable to handle an ApplicationEvent: " + event);
                    
                    ex.printStackTrace();
                }
            }
        }
    } //end class GenericLegacyOSXHandler

}
