/*
 * Dispatches application-wide mouse events to handlers registered for particular components. The
 * first register call installs one listener instance on the default Toolkit; eventDispatched then
 * filters by event ID and passes each live registration to processHandlers with a per-event test.
 * For press, exit and enter events, populateMap first records the event source and each of its
 * ancestors, so a test can ask whether a registered component is the source or contains it. The
 * handler lists, the singleton and the map are touched only while LOCK is held.
 */
package utils.swing;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.function.BiFunction;

import javax.swing.JComponent;

public class GlobalEventListener implements AWTEventListener
{

   /**
    * Single monitor for the static lists, INSTANCE and the map; dispatch and registration both
    * hold it, so handler callbacks run with it held.
    */
   private static final Object LOCK = new Object();

   /**
    * No-op callbacks, so a subclass overrides only the ones it needs; mousePressedAway keeps the
    * interface default of false.
    */
   public static class SwingEventAdapter implements SwingEventHandler
   {
      @Override
      public void mouseNear(JComponent component, int pixelDistance) {}

      @Override
      public void mouseEntered(JComponent component) {}

      @Override
      public void mouseExited(JComponent component) {}
   }

   public static interface SwingEventHandler
   {
      /**
       * Called on every mouse move while the component is showing, with the
       * distance in pixels from the pointer to the component's bounds.
       *
       * @param _component
       */
      public abstract void mouseNear(JComponent _component, int pixelDistance);

      /**
       * Called on MouseEnter event.
       *
       * @param _component
       */
      public abstract void mouseEntered(JComponent _component);

      /**
       * Called on MouseExit event.
       *
       * @param _component
       */
      public abstract void mouseExited(JComponent _component);

      /**
       * Called on a press whose source lies outside the registered component and its descendants;
       * returning true unregisters this handler after the call.
       */
      default public boolean mousePressedAway(JComponent componentClickedOn, JComponent componentClickedAwayFrom)
      {
         return false;
      }
   }

   private static class SwingEventListener
   {
      /**
       * Both ends are weak, so a registration never keeps its component or handler alive; a
       * handler passed as a lambda with no other reference can be collected and then dropped.
       */
      private final WeakReference<JComponent> componentReference;
      private final WeakReference<SwingEventHandler> handlerReference;

      public SwingEventListener(JComponent _component, SwingEventHandler _handler)
      {
         componentReference = new WeakReference<>(_component);
         handlerReference = new WeakReference<SwingEventHandler>(_handler);
      }
   }

   private static GlobalEventListener INSTANCE;

   private final static LinkedList<SwingEventListener> mouseExitedHandlers = new LinkedList<>();
   private final static LinkedList<SwingEventListener> mouseEnteredHandlers = new LinkedList<>();
   private final static LinkedList<SwingEventListener> mouseNearHandler = new LinkedList<>();
   private final static LinkedList<SwingEventListener> mousePressedAwayFromHandler = new LinkedList<>();
   /**
    * Used as a set, with key and value the same container; refilled by populateMap for each event
    * that needs it.
    */
   private final HashMap<Container, Container> map = new HashMap<>();

   /**
    * @see java.awt.event.AWTEventListener#eventDispatched(java.awt.AWTEvent)
    */
   @Override
   public void eventDispatched(AWTEvent event)
   {
      if (event instanceof MouseEvent)
      {
         // Handle event if mouse pressed
         if (event.getID() == MouseEvent.MOUSE_PRESSED)
         {
            synchronized (LOCK)
            {
               if (mousePressedAwayFromHandler.size() != 0)
               {
                  populateMap(event);
                  processHandlers(mousePressedAwayFromHandler, (handler, comp) ->
                  {
                     // Only JComponent sources are reported, because the callback receives the
                     // clicked component as a JComponent.
                     if (!map.containsKey(comp) && (event.getSource() instanceof JComponent) && handler.mousePressedAway((JComponent) event.getSource(), comp))
                     {
                        return true;
                     }
                     return false;
                  });
               }
            }
         }
         // Handle event if mouse moved
         else if (event.getID() == MouseEvent.MOUSE_MOVED)
         {
            Point pScreen = ((MouseEvent) event).getLocationOnScreen();
            synchronized (LOCK)
            {
               if (mouseNearHandler.size() != 0)
               {
                  processHandlers(mouseNearHandler, (handler, comp) ->
                  {
                     // getLocationOnScreen throws on a component that is not showing, so hidden
                     // components are skipped before that call.
                     if (!comp.isShowing()) { return false; }

                     Point componentLocation = comp.getLocationOnScreen();
                     Dimension size = comp.getSize();
                     int centreX = componentLocation.x + size.width / 2;
                     int centreY = componentLocation.y + size.height / 2;
                     // Per axis, distance from the pointer to the nearest edge, clamped to zero
                     // inside the bounds. Example: bounds x 100..150 give centre 125 and
                     // half-width 25; pointer x 200 gives 75 minus 25, so dx 50, and with dy 0 the
                     // result is 50.
                     float dx = Math.max(Math.abs(pScreen.x - centreX) - size.width / 2F, 0);
                     float dy = Math.max(Math.abs(pScreen.y - centreY) - size.height / 2F, 0);
                     int dist = (int) Math.sqrt(dx * dx + dy * dy);

                     handler.mouseNear(comp, dist);
                     return false;
                  });
               }
            }
         }
         // Handle event if mouse exited
         else if (event.getID() == MouseEvent.MOUSE_EXITED)
         {
            synchronized (LOCK)
            {
               if (mouseExitedHandlers.size() != 0)
               {
                  populateMap(event);
                  processHandlers(mouseExitedHandlers, (handler, comp) ->
                  {
                     // A registered component gets mouseExited when the exited source is it or
                     // something inside it.
                     if (map.containsKey(comp))
                     {
                        handler.mouseExited(comp);
                     }
                     return false;
                  });
               }
            }
         }
         // Handle event if mouse entered
         else if (event.getID() == MouseEvent.MOUSE_ENTERED)
         {
            synchronized (LOCK)
            {
               if (mouseExitedHandlers.size() != 0 || mouseEnteredHandlers.size() != 0)
               {
                  populateMap(event);
                  // Every enter event re-checks all exit registrations: a component outside the
                  // newly entered chain gets mouseExited, so it can receive that call repeatedly
                  // as the pointer moves between other components.
                  processHandlers(mouseExitedHandlers, (handler, comp) ->
                  {
                     if (!map.containsKey(comp))
                     {
                        handler.mouseExited(comp);
                     }
                     return false;
                  });
                  processHandlers(mouseEnteredHandlers, (handler, comp) ->
                  {
                     if (map.containsKey(comp))
                     {
                        handler.mouseEntered(comp);
                     }
                     return false;
                  });
               }
            }
         }
      }
   }

   /**
    *
    * @param handlers
    * @param action   (SwingEventHandler, JComponent) -> boolean | If true remove
    *                 handler from handler list
    */
   private void processHandlers(LinkedList<SwingEventListener> handlers,
                                BiFunction<SwingEventHandler, JComponent, Boolean> action)
   {

      // Walks backwards so removing the current index leaves the indices still to visit unchanged.
      for (int i = handlers.size() - 1; i >= 0; i--)
      {
         SwingEventListener eL = handlers.get(i);
         SwingEventHandler h = eL.handlerReference.get();
         JComponent comp = eL.componentReference.get();
         if (comp == null || h == null)
         {
            // the component or handler has been collected, drop it
            handlers.remove(i);
            continue;
         }
         // A null result is treated like false and keeps the registration.
         Boolean b = action.apply(h, comp);
         if (b != null && b)
         {
            handlers.remove(eL);
         }
      }
   }

   /**
    * Fills the map with the event source and all of its parent containers.
    *
    * @param event
    */
   private void populateMap(AWTEvent event)
   {
      // Cleared first so only this event's chain remains; a source that is not a Container leaves
      // it empty.
      map.clear();

      Object source = event.getSource();
      try
      {
         if (!(source instanceof Container)) { return; }
         Container previous, comp = (Container) source;

         while (comp != null)
         {
            previous = comp;

            map.put(comp, comp);

            comp = comp.getParent();
            // Stops if a container reports itself as its parent, which would otherwise loop
            // forever.
            if (comp == previous) { break; }
         }
      }
      catch (Exception x)
      {
         x.printStackTrace();
      }
   }

   private static void startup()
   {
      synchronized (LOCK)
      {
         if (INSTANCE == null)
         {
            INSTANCE = new GlobalEventListener();
            // The two masks are distinct bits, so adding them equals OR-ing them; together they
            // cover press, enter, exit and move events.
            Toolkit.getDefaultToolkit().addAWTEventListener(INSTANCE, AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK);
         }
      }
   }

   public static void registerMouseExitListener(JComponent component, SwingEventHandler handler)
   {
      synchronized (LOCK)
      {
         // startup synchronizes on LOCK again; Java monitors are reentrant, so the nested lock
         // does not block.
         startup();
         // There is no duplicate check, so registering the same pair twice produces two callbacks
         // per event.
         mouseExitedHandlers.add(new SwingEventListener(component, handler));
      }
   }

   public static void registerMouseEnterListener(JComponent component, SwingEventHandler handler)
   {
      synchronized (LOCK)
      {
         startup();
         mouseEnteredHandlers.add(new SwingEventListener(component, handler));
      }
   }

   public static void registerMouseNearListener(JComponent component, SwingEventHandler handler)
   {
      synchronized (LOCK)
      {
         startup();
         mouseNearHandler.add(new SwingEventListener(component, handler));
      }
   }
}
