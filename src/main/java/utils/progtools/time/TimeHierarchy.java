/*
 * Measures nested, named timings as a tree and prints them as an aligned text table. Each start
 * attaches a new name under the most recently started element, resets that element's timer and
 * makes it current. Stop records the lap into last and total time and moves the current element
 * back to its parent, so calls must nest like brackets. Elements are found by name in one map, so
 * a name keeps its first parent even when it is started again elsewhere. dumpStats walks the tree
 * from the unnamed root and prints each element's times and their share of its parent's.
 */
package utils.progtools.time;

import java.util.ArrayList;
import java.util.HashMap;

import valriza.progtools.time.TimeSet;
import valriza.progtools.time.TimeValue;

public class TimeHierarchy {
    
    /**
     * Every element ever started, keyed by name; entries are never removed.
     */
    private final HashMap<String,HierarchyTimeElement> elements=new HashMap<String,HierarchyTimeElement>();
    /**
     * Unnamed top of the tree that is never started or stopped itself and is skipped when
     * printing.
     */
    private final HierarchyTimeElement ROOT;
    /**
     * Element that new names are attached under: start moves it down to the started element, and
     * stop moves it up to the stopped element's parent.
     */
    private HierarchyTimeElement lastStartedElement;

    /**
     * Width of the Title column, kept current by start; zero makes dumpStats compute it from the
     * tree first.
     */
    private int maxTitleLength=0;
    private int maxDepth=0;
    /**
     * Current nesting level: start raises it and stop lowers it, even for an unknown name;
     * maxDepth keeps the highest level reached.
     */
    private int depth=0;

    public static class HierarchyTimeElement {
        public final TimeValue timeValue;
        public final ArrayList<HierarchyTimeElement> children;
        public String timerName;
        public HierarchyTimeElement parent;
        public int startCalls=0;
        public int stopCalls=0;

        public HierarchyTimeElement(){
            timeValue=new TimeValue();
            children=new ArrayList<>();
        }
    }

    public TimeHierarchy(){
        ROOT=new HierarchyTimeElement();
        lastStartedElement=ROOT;
    }
    
    public synchronized String dumpStats(){
        return(dumpStats(true,true,true));
    }

    public synchronized String dumpStats(boolean includeLast,boolean includeTotal,boolean includeAverage){
        if(maxTitleLength==0)maxTitleLength=getMaxTitleLength();

        StringBuffer sb=new StringBuffer();

        sb.append(TimeSet.padRight("Title",maxTitleLength+1));

        if(includeLast){
            sb.append(TimeSet.padLeft("Last (ms)",14));
            sb.append(TimeSet.padLeft("(%)",9));
        }
        if(includeTotal){
            sb.append(TimeSet.padLeft("Total (ms)",14));
            sb.append(TimeSet.padLeft("(%)",9));
        }
        if(includeAverage){
            sb.append(TimeSet.padLeft("Calls",14));
            sb.append(TimeSet.padLeft("Average",14));
            sb.append(TimeSet.padLeft("(%)",9));
        }

        sb.append("\n");

        dumpStats(sb,ROOT,0,includeLast,includeTotal,includeAverage);

        return(sb.toString());
    }

    private void dumpStats(StringBuffer sb,HierarchyTimeElement e,int indent,boolean includeLast,boolean includeTotal,boolean includeAverage){
        // A difference of one is tolerated, so an element that is running while stats are dumped
        // does not trigger the console warning.
        if(Math.abs(e.startCalls-e.stopCalls)>1){
            System.out.println("Timer "+e.timerName+" start:"+e.startCalls+" != stop:"+e.stopCalls);
        }

        // Prefix length is 4*indent+1 characters (indent 3 gives 8 spaces plus " |-> " = 13),
        // which the title padding below relies on.
        StringBuilder prefix=new StringBuilder();
        if(indent==1){
            prefix=new StringBuilder(" |-> ");
        } else {
            for(int i=1;i<indent;i++) prefix.append("    ");
            prefix.append(" |-> ");
        }

        if(e!=ROOT){
            TimeValue tv=e.timeValue;

            // calls counts completed stops, so zero means started only; such rows get no columns,
            // which also keeps the average from dividing by zero.
            if(tv.calls==0){
                sb.append(prefix).append(e.timerName).append(" -> Started but never stopped\n");
            } else {
                String s0Perc="-";
                String s1Perc="-";

                if(e.parent.timeValue.lastTime!=0){
                    // Truncated integer percentage: a last time of 250 under a parent's 1000 gives
                    // 25000/1000 = 25, shown as "(25 %)"; a zero parent time leaves "-".
                    long l0=100*tv.lastTime;
                    l0=l0/e.parent.timeValue.lastTime;
                    s0Perc="("+l0+" %)";
                }

                if(e.parent.timeValue.totalTime!=0){
                    long l1=100*tv.totalTime;
                    l1=l1/e.parent.timeValue.totalTime;
                    s1Perc="("+l1+" %)";
                }

                // Prefix (4*indent+1) plus this width (maxTitleLength-4*indent) totals
                // maxTitleLength+1, the width given to the Title header.
                sb.append(prefix).append(TimeSet.padRight(e.timerName.trim(),maxTitleLength-4*indent));

                if(includeLast){
                    sb.append(TimeSet.padLeft(tv.lastTime+"",14));
                    sb.append(TimeSet.padLeft(s0Perc,9));
                }

                if(includeTotal){
                    sb.append(TimeSet.padLeft(tv.totalTime+"",14));
                    sb.append(TimeSet.padLeft(s1Perc,9));
                }

                if(includeAverage){
                    sb.append(TimeSet.padLeft(tv.calls+"",14));
                    // Averages under 10 keep three decimals (25 over 4 calls gives 6.250); larger
                    // ones use integer division (90 over 4 gives 22).
                    double doubleMs=((double)tv.totalTime)/tv.calls;
                    if(doubleMs<10){
                        sb.append(TimeSet.padLeft(String.format("%.3f",doubleMs),14));
                    } else {
                        sb.append(TimeSet.padLeft((tv.totalTime/tv.calls)+"",14));
                    }
                    sb.append(TimeSet.padLeft(s1Perc,9));
                }

                sb.append("\n");
            }
        }

        for(HierarchyTimeElement c : e.children){
            dumpStats(sb,c,indent+1,includeLast,includeTotal,includeAverage);
        }
    }

    private int getMaxTitleLength(){
        return(getMaxTitleLength(ROOT,0));
    }

    /**
     * Width for a subtree: name length plus 2 plus 5 per level, the same formula start uses,
     * maximised over all descendants; ROOT adds 0 because its name is null.
     */
    private int getMaxTitleLength(HierarchyTimeElement e,int depth){
        int ret=0;

        if(e.timerName!=null){
            ret=e.timerName.length()+2+depth*5;
        }

        for(HierarchyTimeElement c : e.children){
            int cret=getMaxTitleLength(c,depth+1);
            ret=Math.max(cret,ret);
        }

        return(ret);
    }

    public synchronized void start(String name){
        depth++;

        // The lookup ignores the current element, so an existing name is reused with its original
        // parent, and only a new name is attached under lastStartedElement.
        HierarchyTimeElement te=elements.get(name);
        if(te==null){
            te=new HierarchyTimeElement();
            te.parent=lastStartedElement;
            te.timerName=name;
            lastStartedElement.children.add(te);
            elements.put(name,te);

            maxTitleLength=Math.max(maxTitleLength,name.length()+2+5*depth);
        }

		// Reset on every start, so each stop measures only from its latest start.
		te.timeValue.time.reset();
        te.startCalls++;
        lastStartedElement=te;
        maxDepth=Math.max(depth,maxDepth);
    }

    /**
     * Stops whichever element is current; at the root the null name is not in the map, so only the
     * warning prints and depth still drops.
     */
    public synchronized void stopLast(){
        if(lastStartedElement!=null){
            stop(lastStartedElement.timerName);
        }
    }
    
    public synchronized void stop(String name){
        HierarchyTimeElement te=elements.get(name);
        if(te==null){
            System.out.println("[TimeHierarchy] Stopping time element without previously starting it ("+name+")!");
        } else {
            // Last time is overwritten, total accumulates, and calls counts completed intervals
            // for the average.
            te.timeValue.lastTime=te.timeValue.time.lap();
            te.timeValue.totalTime+=te.timeValue.lastTime;
            te.timeValue.calls++;
            lastStartedElement=te.parent;
            te.stopCalls++;
        }

        // Lowered even when the name was unknown, so depth tracks start and stop calls rather than
        // successful stops.
        depth--;
    }
}
