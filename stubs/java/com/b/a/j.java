// Stand-in for the failure reason of the in-app unlock SDK (renamed), which no registry serves. The
// app only prints it.
package com.b.a;

public enum j {
    X
}
