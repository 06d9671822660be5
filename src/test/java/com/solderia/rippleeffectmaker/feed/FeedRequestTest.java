package com.solderia.rippleeffectmaker.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.solderia.rippleeffectmaker.models.PostList;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedRequestTest {

    private static NetworkResponse json(String body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return new NetworkResponse(body.getBytes(StandardCharsets.UTF_8), headers);
    }

    @Test
    public void feedPageWithOnePostOrManyParsesIntoTheListAndIsCachedForItsMinutes() {
        FeedRequest request = new FeedRequest(Request.Method.GET, "https://api.service.example/feed", PostList.class, null, null);
        request.setCacheMinutes(5);
        long before = System.currentTimeMillis();

        // A single post object where the list is expected still yields a one-element list
        Response<Object> single = request.parseNetworkResponse(json(
                "{\"statusCode\":2000,\"body\":{\"postCount\":1,\"postList\":{\"postId\":\"p1\",\"caption\":\"hi\"}}}"));
        PostList one = (PostList) single.result;
        assertEquals(1, one.getItems().size());
        assertEquals("p1", one.getItems().get(0).getPostId());
        assertTrue(single.cacheEntry.ttl >= before + 5 * 60 * 1000);

        Response<Object> many = request.parseNetworkResponse(json(
                "{\"body\":{\"posts\":[{\"postId\":\"a\"},{\"postId\":\"b\"}]}}"));
        PostList two = (PostList) many.result;
        assertEquals(2, two.getItems().size());
        assertEquals("b", two.getItems().get(1).getPostId());
    }

    @Test
    public void bareArraysAreWrappedAndBrokenJsonIsAParseError() {
        FeedRequest text = new FeedRequest(Request.Method.GET, "https://feeds.example/x", String.class, null, null);
        assertEquals("{data:[1,2]}", text.parseNetworkResponse(json(" [1,2] ")).result);

        FeedRequest posts = new FeedRequest(Request.Method.GET, "https://feeds.example/x", PostList.class, null, null);
        Response<Object> broken = posts.parseNetworkResponse(json("{\"body\":{\"postList\":[{\"postId\":}]}}"));
        assertTrue(broken.error instanceof ParseError);
    }
}
