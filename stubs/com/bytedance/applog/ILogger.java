// Stand-in for the RangersAppLog analytics SDK (not served): a receiver of the SDK's own log lines.
package com.bytedance.applog;

public interface ILogger {
    void log(String msg, Throwable throwable);
}
