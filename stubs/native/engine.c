/*
 * Stand-in for the engine libraries that MainActivity loads (cocos2d, cocosdenshion, lua, box2d):
 * the native engine is not rebuilt here, and the Java side calls nothing in them directly.
 */
