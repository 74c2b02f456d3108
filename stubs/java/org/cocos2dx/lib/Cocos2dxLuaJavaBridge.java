/*
 * Stand-in for the Lua side of the Cocos2d-x bridge, not the engine: it logs and keeps each
 * (handle, string) that Java sends to Lua.
 */
package org.cocos2dx.lib;

public class Cocos2dxLuaJavaBridge {
    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Cocos2dxHelper.record("lua " + luaFunctionId + " " + value);
        return 0;
    }
}
