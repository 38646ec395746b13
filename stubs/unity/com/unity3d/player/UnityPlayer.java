// Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine, not rebuilt here). The game
// supplies the real class; this one only prints each message and keeps them in order, so the
// example and the tests can read what the game was sent. It is left out of the packaged jar.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message as {gameObject, methodName, message}, oldest first. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    /**
     * No GameObject receives the call here, unlike Unity, which invokes methodName on the named
     * GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
        synchronized (sentMessages) {
            sentMessages.add(new String[] {gameObject, methodName, message});
        }
    }
}
