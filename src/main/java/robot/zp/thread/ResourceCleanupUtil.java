/*
 * Drains a concurrent set of pending resource ids and logs each removal, then always runs a
 * regular pass. That pass asks EXGameController to drop expired connections and logs
 * ThreadPoolConfig's business pool status. Every member is static, so all callers share one
 * pending set.
 */
package robot.zp.thread;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import robot.zp.EXGameController;

/**
 * 资源清理工具类
 */
public class ResourceCleanupUtil {
    
    private static final Logger log = LoggerFactory.getLogger(ResourceCleanupUtil.class);
    
    // 待清理的资源集合
    private static final Set<String> pendingCleanupResources = ConcurrentHashMap.newKeySet();
    
    /**
     * 执行资源清理，最后总会执行常规清理
     */
    public static void performCleanup() {
        // An empty set skips the per-id loop and its logging but still runs the regular pass.
        if (pendingCleanupResources.isEmpty()) {
            performRegularCleanup();
            return;
        }
        
        log.info("开始执行资源清理，待清理资源数: {}", pendingCleanupResources.size());
        
        int cleanedCount = 0;
        // The loop iterates a snapshot so it can remove ids from the live set while it runs; ids
        // that other threads add after the copy stay pending until the next call.
        Set<String> resourcesToClean = ConcurrentHashMap.newKeySet();
        resourcesToClean.addAll(pendingCleanupResources);
        
        for (String resourceId : resourcesToClean) {
            try {
                // 目前只从待清理集合中移除
                pendingCleanupResources.remove(resourceId);
                cleanedCount++;
                
                log.info("已清理资源: {}", resourceId);
                
            } catch (Exception e) {
                // Each id has its own catch, so one failure does not stop the rest of the loop.
                log.error("清理资源时发生异常: {}, 错误: {}", resourceId, e.getMessage(), e);
            }
        }
        
        log.info("资源清理完成，共清理: {} 个资源", cleanedCount);
        
        // 执行常规清理
        performRegularCleanup();
    }
    
    /**
     * 执行常规清理操作
     */
    private static void performRegularCleanup() {
        // Errors here are logged and swallowed, so performCleanup never throws from this pass.
        try {
            // 清理过期的连接
            EXGameController.cleanupExpiredConnections();
            
            // 记录系统状态
            log.info("=== 系统资源状态 ===");
            log.info("{}", ThreadPoolConfig.getThreadPoolStatus());
        } catch (Exception e) {
            log.error("执行常规清理时发生异常: {}", e.getMessage(), e);
        }
    }
}
