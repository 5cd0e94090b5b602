/*
 * Reports, on the service handler, a native start that threw. Kind 0 carries a LinkageError and
 * produces the reinstall message. Any other kind carries a RuntimeException and produces the
 * generic failure message. Both pass the exception's message along as detail.
 */
package app.vpn;

import com.obtetro.gote.PuVpnService;

public final class StartErrorTask implements Runnable {
    public final int kind;
    public final long generation;
    public final PuVpnService service;
    public final int startId;
    public final Throwable error;

    public StartErrorTask(long generation, PuVpnService service, int startId, Throwable error, int kind) {
        this.kind = kind;
        this.generation = generation;
        this.service = service;
        this.startId = startId;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // A changed generation or a destroyed service drops the report. Unlike
                // ReadyCheckTask, the running flag is not checked.
                if (generation != service.generation || service.destroyed) {
                    break;
                }
                // The cast depends on kind 0 always being paired with a LinkageError, as
                // NativeStartTask does.
                service.onNativeStartFailed(startId, "连接组件版本不匹配，请重新安装 App", ((LinkageError) error).getMessage());
                break;
            }
            default: {
                if (generation != service.generation || service.destroyed) {
                    break;
                }
                service.onNativeStartFailed(startId, "连接组件无法启动", ((RuntimeException) error).getMessage());
                break;
            }
        }

    }
}
