// Stand-in for the failure details of the in-app unlock SDK (renamed), which no registry serves.
// The app never reads them.
package com.b.a;

public interface g {
}
