package ble.tools.system

/**
 * Shared instance; initializing this file starts the checker thread.
 */
var runPool = RunPool()
