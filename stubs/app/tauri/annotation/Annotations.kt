// Stand-in for Tauri's Android plugin annotations; nothing reads them here.
package app.tauri.annotation

annotation class Command

annotation class InvokeArg

annotation class TauriPlugin
