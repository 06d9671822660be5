/*
 * Turns a picture, its masked copy and a set of ripple spots into a motion filter or a server
 * post. The ripple spots are flattened by buildRippleMetadataJson into pipe-separated "x,y"
 * strings, and createMotionFilter parses those strings back into OpenCV points after prepareImages
 * has shrunk the bitmaps toward a pixel budget. The upload methods build Volley MultipartRequest
 * subclasses whose getParams, getFileParts and getHeaders supply a JSON postRequest, JPEG image
 * parts and headers. These requests go on the application's request queue with caching off. A
 * success response is parsed into a PostResponse and passed to the listener.
 */
package com.solderia.rippleeffectmaker.managers;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.belnetec.jni.OpenCVMotionFilter;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.dbhelper.StoryzHelper;
import com.solderia.rippleeffectmaker.feed.adapter.ListTypeAdapterFactory;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.models.PostResponse;
import com.solderia.rippleeffectmaker.models.RippleSpot;
import com.solderia.rippleeffectmaker.network.MultipartRequest;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import java.lang.reflect.Modifier;

public class PostUploader {
	/**
	 * Created on the first getInstance call and returned unchanged afterwards.
	 */
	private static PostUploader instance;
	
	public static PostUploader getInstance() {
		if (instance == null) {
			instance = new PostUploader();
		}
		
		return instance;
	}
	
	// Scales the bitmaps down to at most targetArea pixels while preserving the aspect ratio, and builds the motion filter for them.
	public ProcessedImages prepareImages(Bitmap bitmap, Bitmap maskedBitmap, Post.Metadata metadata, int targetArea, float previewResolutionScale) {
		ProcessedImages result = new ProcessedImages();
		int area = bitmap.getWidth() * bitmap.getHeight();
		// Side scale that brings the area down to targetArea: a 960x960 bitmap with targetArea
		// 480*480 has an area ratio of 4, so scale is 2.
		float scale = (float)Math.sqrt((float)area / (float)targetArea);
		
		// Written as !(scale > 1) so that a NaN scale, from 0/0 when both areas are zero, also
		// falls back to 1.
		if (!(scale > 1)) {
			scale = 1;
		}
		
		if (scale == 1) {
			// Bitmap is already at or below the target area
			
			result.bitmap = bitmap;
			// createMotionFilter divides stored coordinates by this value, so with scale 1 and
			// previewResolutionScale 2 the points are multiplied by 2.
			result.filter = createMotionFilter(bitmap, metadata, scale/previewResolutionScale);
			result.mat = toGrayMat(maskedBitmap);
		} else {
			// Bitmap is larger than the target area
			
			result.targetArea = targetArea;
			
			// Example: 1001x999 against 480*480 gives scale of about 2.083, so 480.48 and 479.52
			// truncate to 480 and 479, and the odd height then becomes 478.
			int newWidth = (int)((float)bitmap.getWidth() / scale);
			int newHeight = (int)((float)bitmap.getHeight() / scale);
			
			// Always ensure width and height are even
			newWidth = newWidth % 2 == 1 ? newWidth - 1 : newWidth;
			newHeight = newHeight % 2 == 1 ? newHeight - 1 : newHeight;
			
			result.bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			Bitmap maskedScaledBitmap = Bitmap.createScaledBitmap(maskedBitmap, newWidth, newHeight, true);
			result.filter = createMotionFilter(result.bitmap, metadata, scale/previewResolutionScale);
			result.mat = toGrayMat(maskedScaledBitmap);
			// The temporary masked copy is recycled once its pixels are in result.mat; the
			// caller's bitmaps are not recycled here.
			maskedScaledBitmap.recycle();
		}
		
		return result;
	}
	
	public void sendRipplePost(Bitmap mainBitmap, Bitmap maskedBitmap, ArrayList<RippleSpot> initialPoints, StoryzHelper.UploadType uploadType, int frameLength, int rippleType, Callbacks.EmptyCallback callback) {
		// A resolution scale of 1 keeps the spot coordinates and size as they are before the
		// upload is saved through StoryzHelper under the RIPPLE module.
		Post.Metadata metadata = buildMetadata(mainBitmap, initialPoints, frameLength, rippleType, 1);
		StoryzHelper.getInstance().saveUploadAsync(mainBitmap, maskedBitmap, metadata, uploadType, StoryzHelper.Module.RIPPLE, null, null, callback);
	}
	
	public Post.Metadata buildMetadata(Bitmap mainBitmap, ArrayList<RippleSpot> initialPoints, int frameLength, int rippleType, float resolutionScale) {
		// Inside buildRippleMetadataJson the divisor becomes resolutionScale / 1, so every
		// coordinate and the width and height are divided by resolutionScale. Gson then maps the
		// JSON property names onto Post.Metadata fields.
		JsonObject metadataJson = buildRippleMetadataJson(initialPoints, mainBitmap, frameLength, rippleType, resolutionScale, 1);
		return new Gson().fromJson(metadataJson, Post.Metadata.class);
	}
	
	public void uploadRipplePost(final String caption, final Bitmap mainBitmap, final Bitmap maskedBitmap, final ArrayList<RippleSpot> initialPoints, final String competitionHash, final int frameLength, final int rippleType, final Response.Listener<Object> listener, Response.ErrorListener errorListener, float previewResolutionScale) {
		final int targetArea = 480*480;
		// The same area rule as prepareImages, clamped to at least 1: 960x960 gives 2, while
		// 400x300 gives sqrt(0.52), which is below 1, so it becomes 1.
		final float resolutionScale = (float)Math.sqrt((float)(mainBitmap.getWidth() * mainBitmap.getHeight()) / (float)targetArea) > 1 ? (float)Math.sqrt((float)(mainBitmap.getWidth() * mainBitmap.getHeight()) / (float)targetArea) : 1;

		MultipartRequest request = new MultipartRequest(Request.Method.POST, "https://uploads.example/uploads-1.0/social/uploadRipplePost", new Response.Listener<NetworkResponse>() {
			@Override
			public void onResponse(NetworkResponse response) {
				// Static and protected fields are skipped. This replaces Gson's default
				// exclusions, so transient fields are read too. The body is decoded with the
				// platform default charset.
				Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.PROTECTED).registerTypeAdapterFactory(new ListTypeAdapterFactory()).create();
				PostResponse wrapper = gson.fromJson(new String(response.data), PostResponse.class);
				
				// A null listener is allowed; the parsed response is then dropped.
				if (listener != null) {
					listener.onResponse(wrapper);
				}
			}
		}, errorListener) {
			@Override
			protected Map<String, String> getParams() {
				// The metadata divisor here is resolutionScale / previewResolutionScale; with a
				// preview scale of 1, coordinates shrink by the same factor as the images encoded
				// in getFileParts.
				return buildRipplePostParams(caption, initialPoints, mainBitmap, frameLength, rippleType, competitionHash, resolutionScale, previewResolutionScale);
			}
			
			@Override
			protected Map<String, MultipartRequest.FilePart> getFileParts() {
				Map<String, MultipartRequest.FilePart> params = new HashMap<String, MultipartRequest.FilePart>();
				// Both full images are shrunk by resolutionScale before JPEG encoding; the
				// thumbnail is built from the unshrunk main bitmap.
				params.put("mainImage", new MultipartRequest.FilePart("mainImage.png", encodeJpeg(mainBitmap, resolutionScale), "image/jpeg"));
				params.put("maskedImage", new MultipartRequest.FilePart("maskedImage.png", encodeJpeg(maskedBitmap, resolutionScale), "image/jpeg"));
				params.put("thumbnail", new MultipartRequest.FilePart("thumbnail.png", encodeThumbnail(mainBitmap), "image/jpeg"));
				
				return params;
			}
			
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = ApiRequestUtils.buildRequestParams();
				params.put("auth", ApiRequestUtils.withApiHash(ApiRequestUtils.getEmptyValue()));
				
				return params;
			}
		};
		
		// Posts are not cached
		request.setShouldCache(false);
		// The request is sent later by the queue; the parameters, file parts and headers are built
		// when the queue asks for them, not at this call.
		BaseApplication.getInstance().getRequestQueue().add(request);
	}
	
	/**
	 * Fallback side scale for thumbnails, aiming at 120*120 pixels: a 480x480 bitmap gives 4, so
	 * the result is 120x120; smaller bitmaps give 1.
	 */
	private float computeScale(int width, int height) {
		int targetArea = 120*120;
		int area = width * height;
		float scale = (float)Math.sqrt((float)area / (float)targetArea);
		
		return scale > 1 ? scale : 1;
	}
	
	public void uploadVideoPost(final String contentType, final boolean audio, final String caption, final int width, final int height, final String videoUri, final String competitionHash, final Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		// Unlike the ripple upload, the frame is read and encoded only when the queue builds the
		// file parts.
		MultipartRequest request = new MultipartRequest(Request.Method.POST, "https://uploads.example/uploads-1.0/social/uploadVideoPost", new Response.Listener<NetworkResponse>() {
			@Override
			public void onResponse(NetworkResponse response) {
				Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.PROTECTED).registerTypeAdapterFactory(new ListTypeAdapterFactory()).create();
				PostResponse wrapper = gson.fromJson(new String(response.data), PostResponse.class);
				
				if (listener != null) {
					listener.onResponse(wrapper);
				}
			}
		}, errorListener) {
			@Override
			protected Map<String, String> getParams() {
				return buildVideoPostParams(contentType, audio, caption, width, height, competitionHash);
			}
			
			@Override
			protected Map<String, MultipartRequest.FilePart> getFileParts() {
				Map<String, MultipartRequest.FilePart> params = new HashMap<String, MultipartRequest.FilePart>();
				Bitmap imageBitmap;
				// A scale of 1 keeps the extracted frame at its own size.
				float resolutionScale = 1f;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
				retriever.setDataSource(BaseApplication.getInstance(),
						Uri.parse(videoUri));
				// Takes the sync frame closest to time 0 as the cover image for both the image
				// part and the thumbnail.
				imageBitmap = retriever.getFrameAtTime(0,
						MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				params.put("image", new MultipartRequest.FilePart("image.png", encodeJpeg(imageBitmap, resolutionScale), "image/jpeg"));
				params.put("video", new MultipartRequest.FilePart("video.mp4", videoUri, "video/mp4"));
				params.put("thumbnail", new MultipartRequest.FilePart("thumbnail.png", encodeThumbnail(imageBitmap), "image/jpeg"));
				} finally {
				// Released after both image parts are encoded from the frame, or when that fails.
				try { retriever.release(); } catch (java.io.IOException ignored) { }
				}
				
				return params;
			}
			
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = ApiRequestUtils.buildRequestParams();
				params.put("auth", ApiRequestUtils.withApiHash(ApiRequestUtils.getEmptyValue()));
				
				return params;
			}
		};
		
		// Posts are not cached
		request.setShouldCache(false);
		BaseApplication.getInstance().getRequestQueue().add(request);
	}
	
	/**
	 * Shrinks by resolutionScale, then encodes as JPEG at quality 100 into a byte array.
	 */
	private byte[] encodeJpeg(Bitmap bitmap, float resolutionScale) {
		Bitmap scaledBitmap = scaleBitmap(bitmap, resolutionScale);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
		
		return byteStream.toByteArray();
	}
	
	private byte[] encodeThumbnail(Bitmap bitmap) {
		Bitmap postThumbnailCenterBitmap;
		
		// If BitmapUtils.createThumbnail throws, the bitmap is instead downscaled by area to about
		// 120*120 pixels, keeping its aspect ratio.
		try {
			postThumbnailCenterBitmap = BitmapUtils.createThumbnail(bitmap, 120, 120);
		} catch (Exception e) {
			float resolutionScale = computeScale(bitmap.getWidth(), bitmap.getHeight());
			postThumbnailCenterBitmap = PostUploader.scaleBitmap(bitmap, resolutionScale);
		}
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		postThumbnailCenterBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
		return byteStream.toByteArray();
	}
	
	public static Bitmap scaleBitmap(Bitmap bitmap, float resolutionScale) {
		// Each side is divided and truncated: 1000x750 with scale 2 gives 500x375.
		return Bitmap.createScaledBitmap(bitmap, (int)((float)bitmap.getWidth()/resolutionScale), (int)((float)bitmap.getHeight()/resolutionScale), true);
	}
	
	/**
	 * Static spots add only their final point to staticPoints. Each dynamic spot adds its initial
	 * and final points at the same index of two strings, which is how createMotionFilter pairs
	 * them. The divisor is the first scale argument over the second: with 2 and 1, the point (300,
	 * 200) becomes "150.0,100.0".
	 */
	private JsonObject buildRippleMetadataJson(ArrayList<RippleSpot> initialPoints, Bitmap mainBitmap, int frameLength, int rippleType, float previewResolutionScale, float resolutionScale) {
		String dynamicInitialPoints = "";
		String dynamicFinalPoints = "";
		String staticPoints = "";
		float scaleFactor = previewResolutionScale / resolutionScale;
		
		// A null or empty list leaves all three strings empty.
		if (initialPoints != null && initialPoints.size() > 0) {
			for (int i = 0; i < initialPoints.size(); i++) {
				RippleSpot rippleSpot = initialPoints.get(i);
				
				if (rippleSpot.isStatic()) {
					Point staticPoint = rippleSpot.getFinalPoint();
					staticPoints += staticPoint.x/scaleFactor + "," + staticPoint.y/scaleFactor + "|";
				} else {
					Point initialPoint = rippleSpot.getInitialPoint();
					Point finalPoint = rippleSpot.getFinalPoint();
					dynamicInitialPoints += initialPoint.x/scaleFactor + "," + initialPoint.y/scaleFactor + "|";
					dynamicFinalPoints += finalPoint.x/scaleFactor + "," + finalPoint.y/scaleFactor + "|";
				}
			}
		}
		
		// Drops the trailing separator, so "1.0,2.0|3.0,4.0|" becomes "1.0,2.0|3.0,4.0".
		if (staticPoints.endsWith("|")) {
			staticPoints = staticPoints.substring(0, staticPoints.length()-1);
		}
		
		if (dynamicInitialPoints.endsWith("|")) {
			dynamicInitialPoints = dynamicInitialPoints.substring(0, dynamicInitialPoints.length()-1);
		}
		
		if (dynamicFinalPoints.endsWith("|")) {
			dynamicFinalPoints = dynamicFinalPoints.substring(0, dynamicFinalPoints.length()-1);
		}
		
		JsonObject metadataJson = new JsonObject();
		metadataJson.addProperty("dynamicInitialPoints", dynamicInitialPoints);
		metadataJson.addProperty("dynamicFinalPoints", dynamicFinalPoints);
		metadataJson.addProperty("staticPoints", staticPoints);
		// The size is divided by the same factor as the points and stored as a string: a width of
		// 960 with factor 2 gives "480.0".
		metadataJson.addProperty("width", String.valueOf((double)(mainBitmap.getWidth()/scaleFactor)));
		metadataJson.addProperty("height", String.valueOf((double)(mainBitmap.getHeight()/scaleFactor)));
		metadataJson.addProperty("frameLength", String.valueOf(frameLength));
		metadataJson.addProperty("rippleType", String.valueOf(rippleType));
		
		return metadataJson;
	}
	
	private Map<String, String> buildRipplePostParams(String caption, ArrayList<RippleSpot> initialPoints, Bitmap mainBitmap, int frameLength, int rippleType, String competitionHash, float resolutionScale, float previewResolutionScale) {
		Map<String, String> params = new HashMap<String, String>();
		
		JsonObject postRequest = new JsonObject();
		postRequest.addProperty("systemRefKey", LoginManager.getInstance().getUserInfo().getSystemRefKey());
		// The arguments are passed in the order (resolutionScale, previewResolutionScale) into
		// parameters declared (previewResolutionScale, resolutionScale), so the divisor is
		// resolutionScale / previewResolutionScale.
		postRequest.add("metadata", buildRippleMetadataJson(initialPoints, mainBitmap, frameLength, rippleType, resolutionScale, previewResolutionScale));
		postRequest.addProperty("competitionHash", competitionHash);
		postRequest.addProperty("feature", "RIPPLE");
		postRequest.addProperty("caption", caption);
		
		params.put("postRequest", postRequest.toString());
		
		return params;
	}
	
	/**
	 * Width and height arrive as ints widened to float, so they are sent as strings such as
	 * "720.0"; audio is sent as "1" or "0".
	 */
	private Map<String, String> buildVideoPostParams(String contentType, boolean audio, String caption, float width, float height, String competitionHash) {
		Map<String, String> params = new HashMap<String, String>();
		
		JsonObject postRequest = new JsonObject();
		postRequest.addProperty("systemRefKey", LoginManager.getInstance().getUserInfo().getSystemRefKey());
		
		JsonObject metadata = new JsonObject();
		metadata.addProperty("width", String.valueOf(width));
		metadata.addProperty("height", String.valueOf(height));
		metadata.addProperty("contentType", contentType);
		metadata.addProperty("audio", audio == true ? "1" : "0");
		
		postRequest.add("metadata", metadata);
		postRequest.addProperty("competitionHash", competitionHash);
		postRequest.addProperty("feature", "MOTION");
		postRequest.addProperty("caption", caption);
		
		params.put("postRequest", postRequest.toString());
		
		return params;
	}
	
	/**
	 * The filter gets the frame number from the ripple type, a three-channel copy of the bitmap,
	 * its four corners and its size. When dynamic points exist, it also gets every dynamic and
	 * static point divided by resolutionScale, and then applyPlayDelaunay runs once. The frame
	 * length string in the metadata must parse as a float, or Float.parseFloat throws.
	 */
	public OpenCVMotionFilter createMotionFilter(Bitmap bitmap, Post.Metadata metadata, float resolutionScale) {
		OpenCVMotionFilter filter = new OpenCVMotionFilter();
		filter.setFrameNumber(metadata.getRippleType());
		
		Mat originalMat = new Mat();
		originalMat.create(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
		Utils.bitmapToMat(bitmap, originalMat);
		
		Mat originalGrayMat = new Mat();
		// COLOR_RGBA2RGB drops the alpha channel, leaving three channels; the RGBA Mat is released
		// right after.
		Imgproc.cvtColor(originalMat, originalGrayMat, Imgproc.COLOR_RGBA2RGB);
		originalMat.release();
		
		Point initialCoordinates[] = new Point[4];
		// Corners run clockwise from top-left: (0,0), (w,0), (w,h), (0,h).
		initialCoordinates[0] = new Point(0f, 0f);
		initialCoordinates[1] = new Point(0f+bitmap.getWidth(), 0f);
		initialCoordinates[2] = new Point(0f+bitmap.getWidth(), 0f+bitmap.getHeight());
		initialCoordinates[3] = new Point(0f, 0f+bitmap.getHeight());
		MatOfPoint2f initialCoordinateArray = new MatOfPoint2f(initialCoordinates);
		
		filter.setOriginalMat(originalGrayMat);
		filter.setInitialCoordinateArray(initialCoordinateArray);
		filter.setFrameLength(Float.parseFloat(metadata.getFrameLength()));
		
		Point imageSizePointArray[] = { new Point(bitmap.getWidth(), bitmap.getHeight()) };
		MatOfPoint2f imageSizePoint = new MatOfPoint2f(imageSizePointArray);
		
		filter.setImageSize(imageSizePoint);
		
		String dynamicInitialPoints = metadata.getDynamicInitialPoints();
		
		// With no dynamic points, the filter is returned before static points are added and before
		// applyPlayDelaunay runs.
		if (TextUtils.isEmpty(dynamicInitialPoints)) {
			return filter;
		}
		
		String dynamicFinalPoints = metadata.getDynamicFinalPoints();
		String staticPoints = metadata.getStaticPoints();
		
		String[] dynamicInitialPairs = dynamicInitialPoints.split("\\|");
		// Pairs are matched by index, so dynamicFinalPoints needs at least as many entries as
		// dynamicInitialPoints, or the loop throws ArrayIndexOutOfBoundsException.
		String[] dynamicFinalPairs = dynamicFinalPoints.split("\\|");
		
		// Stored points are divided by resolutionScale so that they match the bitmap the filter works on
		for (int i = 0; i < dynamicInitialPairs.length; i++) {
			String currentDynamicInitialPair = dynamicInitialPairs[i];
			String currentDynamicFinalPair = dynamicFinalPairs[i];
			
			String[] dynamicInitialPairComponents = currentDynamicInitialPair.split(",");
			String[] dynamicFinalPairComponents = currentDynamicFinalPair.split(",");
			
			Point[] initialPointsArray = new Point[1];
			// Example: "300.0,200.0" with resolutionScale 2 becomes the point (150, 100).
			initialPointsArray[0] = new Point(Double.valueOf(dynamicInitialPairComponents[0])/resolutionScale, Double.valueOf(dynamicInitialPairComponents[1])/resolutionScale);
			MatOfPoint2f initialPointMat = new MatOfPoint2f(initialPointsArray);
			
			Point[] finalPointsArray = new Point[1];
			finalPointsArray[0] = new Point(Double.valueOf(dynamicFinalPairComponents[0])/resolutionScale, Double.valueOf(dynamicFinalPairComponents[1])/resolutionScale);
			MatOfPoint2f finalPointMat = new MatOfPoint2f(finalPointsArray);
			
			filter.addDynamicPointForPlay(initialPointMat, finalPointMat);
		}
		
		if (!TextUtils.isEmpty(staticPoints)) {
			String[] staticPairs = staticPoints.split("\\|");
			for (int i = 0; i < staticPairs.length; i++) {
				String[] staticPairComponents = staticPairs[i].split(",");
				
				Point[] staticPointsArray = new Point[1];
				staticPointsArray[0] = new Point(Double.valueOf(staticPairComponents[0])/resolutionScale, Double.valueOf(staticPairComponents[1])/resolutionScale);
				MatOfPoint2f staticPointMat = new MatOfPoint2f(staticPointsArray);
				filter.addStaticPointForPlay(staticPointMat);
			}
		}
		
		// Called only after every dynamic and static point has been added.
		filter.applyPlayDelaunay(0);
		
		return filter;
	}
	
	/**
	 * Returns a new single-channel 8-bit grayscale Mat that the caller owns and must release; the
	 * intermediate RGBA Mat is released here.
	 */
	public Mat toGrayMat(Bitmap b) {
		Mat m = new Mat();
		m.create(b.getHeight(), b.getWidth(), CvType.CV_8UC1);
		Mat rgbaMat = new Mat();
		Utils.bitmapToMat(b, rgbaMat);
		Imgproc.cvtColor(rgbaMat, m, Imgproc.COLOR_RGBA2GRAY);
		rgbaMat.release();
		return m;
	}
	
	/**
	 * Filled directly by prepareImages. As an inner class, each instance keeps a reference to its
	 * PostUploader.
	 */
	public class ProcessedImages {
		private Bitmap bitmap;
		private OpenCVMotionFilter filter;
		private int targetArea;
		private Mat mat;
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public OpenCVMotionFilter getFilter() {
			return filter;
		}
		
		public Mat getMat() {
			return mat;
		}
	}
	
}
