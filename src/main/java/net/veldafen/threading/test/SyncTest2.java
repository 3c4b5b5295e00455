/*
 * Pairs the calling thread with a reader thread started in the constructor. The calling thread
 * loops writing one value into a plain int field and an atomic field, and the reader reports when
 * the two differ. Each put on queue1 blocks until the reader takes it, and each take on queue2
 * waits for the reply, so the two threads strictly alternate.
 */
package net.veldafen.threading.test;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncTest2 {
    private static String MESSAGE = "SECRET SIGNAL";
    private static final int[] VALUES = new int[] {0,1,2,3,4,5,6,7,8,9};
    private SynchronousQueue<int[]> queue1 = new SynchronousQueue<int[]>();
    private SynchronousQueue<int[]> queue2 = new SynchronousQueue<int[]>();
    private int valueIndex;
    private int fieldValue;
    private AtomicInteger atomicFieldValue = new AtomicInteger(0);

    public SyncTest2() {
        System.out.println("Starting.");
        new MyThread().start();
    }

    public void testLoop() {
        try {
            while(true) {
                writeAndWait();
            }
        } catch(Exception e) {
            if(!MESSAGE.equals(e.getMessage()))
                e.printStackTrace();
            return;
        }
    }

    public void writeAndWait() throws InterruptedException {
        valueIndex++;
        // With ten values the first write stores VALUES[1] = 1, and index 9 wraps to 0, storing 0.
        valueIndex %= VALUES.length;
        
        // DO A BUNCH OF FANCY OBSERVABLE CODE
        atomicFieldValue.set(VALUES[valueIndex]);
        fieldValue = VALUES[valueIndex];

        // DISPATCH
        queue1.put(VALUES);

        // UNBLOCK WHEN OTHER THREAD IS DONE
        queue2.take();
        
    }
    
    public class MyThread extends Thread {
        @Override
        public void run() {
            System.out.println("Thread started.");
            try {
                while(true)
                    readAndRespond();
            } catch(Exception e) {
                if(!MESSAGE.equals(e.getMessage()))
                    e.printStackTrace();
                return;
            }
        }
        
        public void readAndRespond() throws InterruptedException {

            // BLOCK ON QUEUE1
            queue1.take();

            // RESPOND
            if(fieldValue != atomicFieldValue.get())
                System.out.println("Race condition detected!");

            queue2.put(VALUES);
        }
    }

    public static void main(String[] args) {
        new SyncTest2().testLoop();
    }
}
