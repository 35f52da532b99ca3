// Stand-in for the game client, which is an outside program: the launcher downloads the client jar and
// calls this class's main. It only says that it started and which arguments it got, then returns.
package com.elvovel.voidspace.desktop;

import java.util.Arrays;

public class VoidspaceDesktop {

    public static void main(String[] args) {
        System.out.println("VoidspaceDesktop stand-in started with arguments " + Arrays.toString(args));
    }
}
