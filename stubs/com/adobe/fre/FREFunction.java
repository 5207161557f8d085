// Stand-in for the Adobe AIR runtime's Java API (FlashRuntimeExtensions), which no registry serves:
// only the members that this project and its host example call.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
