/*
 * Runs a propagation through a single PropagationService in two retry phases, using resilience4j
 * and Vavr. The first phase retries the plain send with growing waits. If that phase ends in any
 * exception, the second phase retries sendWithEmas at a fixed interval, and each failed attempt
 * there also raises an EMAS alert. The second phase's outcome is discarded, so propagate returns
 * normally even when every attempt fails.
 */
package es.zalsavik.mdm.utils.propagation;

import es.zalsavik.mdm.utils.exceptions.PropagationFailedException;
import es.zalsavik.mdm.utils.exceptions.PropagationFailedWithEmasException;
import es.zalsavik.mdm.utils.model.properties.AppProperty;
import es.zalsavik.mdm.utils.model.properties.MdmProperties;
import es.zalsavik.mdm.utils.model.properties.PropagationProperties;

import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.vavr.CheckedFunction0;
import io.vavr.control.Try;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropagationTask {

    private static final Logger logger = LoggerFactory.getLogger(PropagationTask.class.getName());

    private PropagationService propagationService;
    private PropagationProperties propagationProperties;

    public PropagationTask(String httpMethod, String url, String content, MdmProperties properties, AppProperty appProperty) {
        this.propagationProperties = properties.getPropagationProperties();
        this.propagationService = new PropagationService(httpMethod, url, content, properties.getEmas(), appProperty, properties.getLogLevel());
    }


    public void propagate() {
        // Waits start at minTime and grow by the factor exponential, e.g. 1000 and 2 give 1000,
        // 2000, 4000 ms.
        IntervalFunction intervalFn = IntervalFunction.ofExponentialBackoff(this.propagationProperties.getMinTime(), this.propagationProperties.getExponential());
        // maxAttempts counts the first call, so maxTryBeforeEmas 3 means three send calls, with
        // waits of 1000 and 2000 ms under the example settings.
        RetryConfig retryConfig = RetryConfig.custom()
                .maxAttempts(this.propagationProperties.getMaxTryBeforeEmas())
                .retryExceptions(PropagationFailedException.class)
                .intervalFunction(intervalFn)
                .build();

        // A fresh Retry is built on each call, so attempt counts are not shared between propagate
        // calls or tasks.
        Retry retry = Retry.of("propagation retry", retryConfig);

        CheckedFunction0<Boolean> retryableFunction =
                Retry.decorateCheckedSupplier(retry,
                        this.propagationService::send);

        // recover maps any exception to false, not only exhausted retries of
        // PropagationFailedException, so an unexpected exception from send also leads to the EMAS
        // phase.
        Boolean result = Try.of(retryableFunction).recover(throwable -> false).get();
        // Once the plain retries are exhausted, keep retrying while raising EMAS alerts
        if (!result) {
            propagateWithEmasSending();
        }
    }

    private void propagateWithEmasSending() {
        // A multiplier of 1 keeps every wait equal to waitTimeWithEmas, e.g. 60000 gives a
        // one-minute gap between alerting attempts.
        IntervalFunction intervalFn = IntervalFunction.ofExponentialBackoff(this.propagationProperties.getWaitTimeWithEmas(), 1d);
        RetryConfig retryConfig = RetryConfig.custom()
                .maxAttempts(this.propagationProperties.getMaxTryWithEmas())
                .retryExceptions(PropagationFailedWithEmasException.class)
                .intervalFunction(intervalFn)
                .build();

        Retry retry = Retry.of("propagation retry with emas sending", retryConfig);

        CheckedFunction0<Boolean> retryableFunction =
                Retry.decorateCheckedSupplier(retry,
                        this.propagationService::sendWithEmas);

        // With maxTryWithEmas 2, two failed attempts send two alerts, and then this returns
        // without signalling anything to propagate's caller.
        Try.of(retryableFunction).recover(throwable -> false).get();
    }

}
