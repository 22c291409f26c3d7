/*
 * Runs PayUtil's public calls against the local gateway: the short constructors, the parameter
 * checks, the token and pay-type fetch, pay params, pay status, and failures from the gateway, the
 * network and decryption. Listeners answer from other threads, so the tests count calls in atomics
 * or in the exceptions list and wait with await. M is the gateway's merchant, and a test changes
 * one of its values to provoke one error.
 */
package sdk.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gateway.PayGateway;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.constant.PayStatus;
import sdk.pay.listener.PayGetPayTypeListener;
import sdk.pay.model.TokenParam;
import sdk.pay.utils.CryptoUtil;

public class PayUtilTest extends PayTestBase {
    private static final String[] M = PayGateway.MERCHANT;

    private final AtomicInteger dataResults = new AtomicInteger();
    /**
     * Counts calls of the pay-type listener; tests wait for the count they expect, first 1, then
     * 2.
     */
    private final PayGetPayTypeListener typesListener = dataResults::incrementAndGet;

    @Test
    public void shortConstructorsUseTheDefaultGatewayOnceParamsAreSet() throws Exception {
        // The short constructors take no gateway URL, so a gateway is opened on 8090, where they
        // connect; the test fails if that port is in use.
        PayGateway defaultGateway = new PayGateway(8090);
        defaultGateway.start();
        try {
            PayUtil shortest = new PayUtil(activity, exceptions::add);
            PayUtil withDebug = new PayUtil(activity, exceptions::add, true);
            // setPayParam has not been called yet, so this call reports INIT_PARAMS_ERROR rather
            // than asking the gateway.
            withDebug.getPayTypes(typesListener);
            awaitException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());

            shortest.setPayParam(M);
            shortest.getToken(order(), typesListener);
            // One listener call after getToken means the token and the pay types have both
            // arrived.
            await(() -> 1 == dataResults.get());
            assertEquals(4, shortest.getPayTypeModels().size());
        } finally {
            defaultGateway.stop();
        }
    }

    @Test
    public void setPayParamReportsEachInvalidValueAndTurnsCallsDown() {
        // Each call breaks one value of M and reports a message naming it, with the trailing space
        // kept except for code's; the first message also shows as a toast.
        payUtil.setPayParam("", M[1], M[2], M[3], M[4]);
        awaitException("appid is error ");
        assertEquals("appid is error ", ShadowToast.getTextOfLatestToast());
        // This key is 15 bytes, so KeyChecker refuses it.
        payUtil.setPayParam(M[0], "0123456789abcde", M[2], M[3], M[4]);
        awaitException("key is error ");
        // This vector is 17 bytes, one more than the 16 that VectorChecker allows.
        payUtil.setPayParam(M[0], M[1], M[2] + "0", M[3], M[4]);
        awaitException("vector is error ");
        // A leading space fails SystemChecker's trimmed-length test.
        payUtil.setPayParam(M[0], M[1], M[2], " " + M[3], M[4]);
        awaitException("system is error ");
        payUtil.setPayParam(M[0], M[1], M[2], M[3], "");
        awaitException("code is error");

        // After the last failed set, calls are refused: getPayTypeModels returns null and reports
        // INIT_PARAMS_ERROR.
        assertNull(payUtil.getPayTypeModels());
        awaitException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());

        // a 32-byte AES key is valid too
        exceptions.clear();
        // M[1] doubled gives those 32 bytes, so the set succeeds and getPayTypeModels reports
        // nothing.
        payUtil.setPayParam(M[0], M[1] + M[1], M[2], M[3], M[4]);
        payUtil.getPayTypeModels();
        assertEquals(0, exceptions.size());
    }

    @Test
    public void getTokenThenPayTypesFromTheGateway() {
        payUtil.getToken(order(), typesListener);
        await(() -> 1 == dataResults.get());
        int[] types = payUtil.getPayTypeModels().stream().mapToInt(model -> model.getPayType()).toArray();
        assertArrayEquals(new int[]{3, 4, 11, 12}, types);
        assertEquals("支付宝", payUtil.getPayTypeModels().get(0).getName());

        // getPayTypes reuses the token from getToken and calls the listener a second time.
        payUtil.getPayTypes(typesListener);
        await(() -> 2 == dataResults.get());
        assertEquals(0, exceptions.size());
    }

    @Test
    public void getPayParamUsesTheTokenItHasAndOpensTheTransitPage() {
        payUtil.getToken(order(), typesListener);
        await(() -> 1 == dataResults.get());
        // Uses the token from getToken; type 12 starts the transit page with request code 100.
        payUtil.getPayParam(12);
        await(() -> null != shadowOf(activity).peekNextStartedActivityForResult());
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(12, delegate().payConfig.getPayType());
        assertEquals(PayStatus.payData, delegate().payConfig.getTokenId());
    }

    @Test
    public void payStatusFromTheGatewayAlsoAfterTheTransitPageResets() throws Exception {
        // Opening and destroying a transit page clears payConfig's token, while PayStatus.payData
        // still holds it, so the test keeps that value to set statuses.
        openTransitPage(4).pause().stop().destroy();
        String tokenId = PayStatus.payData;
        assertNull(delegate().payConfig.getTokenId());

        AtomicInteger status = new AtomicInteger(-1);
        payUtil.getPayStatus(status::set);
        // getPayStatus still asks about that token, and the gateway starts every token at 0.
        await(() -> 0 == status.get());
        gateway.setStatus(tokenId, 1);
        payUtil.getPayStatus(status::set);
        await(() -> 1 == status.get());

        // a final status clears the saved pay data
        payUtil.getPayStatus(status::set);
        // The third call comes after status 1 came back, so it has no token to send and reports
        // INVALID_TOKEN.
        awaitException(PayExceptionType.INVALID_TOKEN.getMessage());
        // the merchant parameters outlive the reset
        payUtil.getToken(order(), typesListener);
        await(() -> 1 == dataResults.get());
    }

    @Test
    public void orderWithoutItsFieldsIsAnInvalidToken() {
        // An empty TokenParam reports INVALID_TOKEN, not the DATA_EXCEPTION that a refusing
        // gateway gives, and no transit page starts.
        payUtil.pay(new TokenParam(), 3);
        awaitException(PayExceptionType.INVALID_TOKEN.getMessage());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void unreachableOrRefusingGatewayIsADataException() {
        // S002 is not the gateway's system, so the gateway answers with 403, which is reported as
        // DATA_EXCEPTION.
        payUtil.setPayParam(M[0], M[1], M[2], "S002", M[4]);
        payUtil.getToken(order(), typesListener);
        awaitException(PayExceptionType.DATA_EXCEPTION.getMessage());

        exceptions.clear();
        // With the gateway stopped, the connection fails with the same message, and the listener
        // is never called.
        gateway.stop();
        payUtil.setPayParam(M);
        payUtil.getToken(order(), typesListener);
        awaitException(PayExceptionType.DATA_EXCEPTION.getMessage());
        assertEquals(0, dataResults.get());
    }

    @Test
    public void answerUnderAnotherKeyFailsToDecrypt() throws Exception {
        // Encrypts a reply under another 16-byte key and encodes it as the gateway does, so only
        // the decryption can fail.
        byte[] encrypted = CryptoUtil.encrypt("{\"tokenId\":\"t1\"}", "fedcba0987654321", M[2]);
        byte[] answer = Base64.getEncoder().encodeToString(encrypted).replace('+', '-').replace('/', '_')
                .replace('=', '~').getBytes(StandardCharsets.UTF_8);
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        other.start();
        try {
            PayUtil util = new PayUtil(activity, "http://localhost:" + other.getAddress().getPort(), null, null,
                    null, null, exceptions::add, false);
            util.setPayParam(M);
            util.getToken(order(), typesListener);
            awaitException(PayExceptionType.DECRYPT_EXCEPTION.getMessage());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void destroyStopsTheRequestThread() throws Exception {
        // The delegate is kept before destroy, since its thread is checked afterwards.
        AbstractPay pay = delegate();
        payUtil.destroy();
        // join waits up to 5 s for the thread to end; if it is no longer alive afterwards, destroy
        // ended it.
        pay.handlerThread.join(5_000);
        assertFalse(pay.handlerThread.isAlive());
    }
}
