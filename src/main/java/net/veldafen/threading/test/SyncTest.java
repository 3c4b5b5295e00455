/*
 * Runs a writer loop on the calling thread against a reader thread started in the constructor. The
 * two threads alternate in lockstep through two synchronous queues, and the reader reports when a
 * plain int field and an atomic field disagree after a handoff. An exception whose message equals
 * MESSAGE ends a loop without a stack trace.
 */
package net.veldafen.threading.test;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncTest {
    private static String MESSAGE = "SECRET SIGNAL";
    private static final int[] VALUES = new int[] {1,2,3,4,5,6,7,8,9};
    private SynchronousQueue<int[]> queue1 = new SynchronousQueue<int[]>();
    private SynchronousQueue<int[]> queue2 = new SynchronousQueue<int[]>();
    private int valueIndex;
    private int fieldValue;
    private AtomicInteger atomicFieldValue = new AtomicInteger(0);

    public SyncTest() {
        new MyThread().start();
    }

    public void testLoop() {
        try {
            while(true) {
                // Inside SyncTest this name means the nested subclass, so the instance built below
                // skips this branch. That instance's thread and its testLoop both stop on their
                // first call.
                if(!(this instanceof SyncTest2))
                    try {
                        new SyncTest2().testLoop();
                    } catch(Exception e) {
                        if(!MESSAGE.equals(e.getMessage()))
                            e.printStackTrace();
                    }
                writeAndWait();
            }
        } catch(Exception e) {
            if(!MESSAGE.equals(e.getMessage()))
                e.printStackTrace();
            return;
        }
    }

    public void writeAndWait() throws InterruptedException {
        // The index starts at 0, so the first value stored is VALUES[1] = 2; from 8 it wraps to 0,
        // giving 1.
        valueIndex++;
        valueIndex %= VALUES.length;
        
        // DO A BUNCH OF FANCY OBSERVABLE CODE
        atomicFieldValue.set(VALUES[valueIndex]);
        fieldValue = VALUES[valueIndex];

        // DISPATCH
        queue1.put(VALUES);

        // UNBLOCK WHEN OTHER THREAD IS DONE
        queue2.take();
        
    }
    
    public void readAndRespond() throws InterruptedException {

        // BLOCK ON QUEUE1
        queue1.take();

        // RESPOND
        if(fieldValue != atomicFieldValue.get())
            System.out.println("Race condition detected!");

        queue2.put(VALUES);
    }

    /**
     * Calls readAndRespond on the enclosing instance, so the subclass override applies when that
     * instance is a SyncTest2.
     */
    public class MyThread extends Thread {
        @Override
        public void run() {
            try {
                while(true)
                    readAndRespond();
            } catch(Exception e) {
                if(!MESSAGE.equals(e.getMessage()))
                    e.printStackTrace();
                return;
            }
        }
    }

    public static void main(String[] args) {
        new SyncTest().testLoop();
    }
    
    public class SyncTest2 extends SyncTest {
        public void writeAndWait() throws InterruptedException {
            throw new IllegalStateException(MESSAGE);
        }
        
        public void readAndRespond() throws InterruptedException {
            throw new IllegalStateException(MESSAGE);
        }
    }
}
