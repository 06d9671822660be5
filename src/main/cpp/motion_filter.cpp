// Native side of com.belnetec.jni.OpenCVMotionFilter: animates a still photo from a point mesh.
// Corner and static points stay put, each dynamic point travels from its start to its end over frameLength
// frames; the Delaunay triangulation of the start points is warped triangle by triangle to the frame's points.
#include "opencv_wrapper.h"

#include <cmath>
#include <mutex>
#include <map>

namespace {

struct MotionFilter {
    std::mutex lock;  // the app calls from its UI, worker and GL threads
    cv::Mat image;
    cv::Size size;
    std::vector<cv::Point2f> corners, statics, from, to;
    float frameLength = 1.f;
    std::vector<cv::Vec3i> triangles;  // indices into source()
    std::vector<cv::Point2f> moved;    // source() at the current frame
    int frame = 0;

    std::vector<cv::Point2f> source() const {
        std::vector<cv::Point2f> all(corners);
        all.insert(all.end(), statics.begin(), statics.end());
        all.insert(all.end(), from.begin(), from.end());
        return all;
    }

    cv::Point2f clamp(cv::Point2f p) const {
        return cv::Point2f(std::min(std::max(p.x, 0.f), (float) size.width), std::min(std::max(p.y, 0.f), (float) size.height));
    }

    void triangulate() {
        triangles.clear();
        std::vector<cv::Point2f> pts = source();
        cv::Subdiv2D subdiv(cv::Rect(0, 0, size.width + 1, size.height + 1));
        std::map<std::pair<float, float>, int> index;
        for (size_t i = 0; i < pts.size(); i++) {
            cv::Point2f p = clamp(pts[i]);
            std::pair<float, float> key(p.x, p.y);
            if (index.count(key)) continue;
            index[key] = (int) i;
            subdiv.insert(p);
        }
        if (index.size() < 3) return;
        std::vector<cv::Vec6f> list;
        subdiv.getTriangleList(list);
        for (const cv::Vec6f &t : list) {
            cv::Vec3i tri;
            bool inside = true;
            for (int k = 0; k < 3 && inside; k++) {
                auto it = index.find(std::make_pair(t[2 * k], t[2 * k + 1]));
                if (it == index.end()) inside = false;
                else tri[k] = it->second;
            }
            if (inside) triangles.push_back(tri);
        }
        setFrame(frame);
    }

    // Share of the way each dynamic point has travelled at frame f; frames past frameLength wrap around.
    float progress(int f) const {
        if (frameLength <= 0 || f <= 0) return 0.f;
        if (f <= frameLength) return f / frameLength;
        return std::fmod((float) f, frameLength) / frameLength;
    }

    void setFrame(int f) {
        frame = f;
        float t = progress(f);
        moved = source();
        size_t first = corners.size() + statics.size();
        for (size_t i = 0; i < from.size(); i++) moved[first + i] = from[i] + (to[i] - from[i]) * t;
    }

    std::vector<cv::Point2f> trianglePoints(const std::vector<cv::Point2f> &pts) const {
        std::vector<cv::Point2f> out;
        for (const cv::Vec3i &t : triangles)
            for (int k = 0; k < 3; k++) out.push_back(pts[t[k]]);
        return out;
    }

    // The image warped from the source mesh to the mesh of the current frame.
    cv::Mat warp() const {
        cv::Mat out = image.clone();
        std::vector<cv::Point2f> src = source();
        cv::Rect bounds(0, 0, image.cols, image.rows);
        for (const cv::Vec3i &t : triangles) {
            std::vector<cv::Point2f> s(3), d(3);
            for (int k = 0; k < 3; k++) { s[k] = src[t[k]]; d[k] = moved[t[k]]; }
            cv::Rect rs = cv::boundingRect(s) & bounds, rd = cv::boundingRect(d) & bounds;
            if (rs.area() == 0 || rd.area() == 0) continue;
            std::vector<cv::Point2f> sl(3), dl(3);
            std::vector<cv::Point> poly(3);
            for (int k = 0; k < 3; k++) {
                sl[k] = s[k] - cv::Point2f((float) rs.x, (float) rs.y);
                dl[k] = d[k] - cv::Point2f((float) rd.x, (float) rd.y);
                poly[k] = cv::Point(cvRound(dl[k].x), cvRound(dl[k].y));
            }
            cv::Mat m = cv::getAffineTransform(sl, dl), patch;
            cv::warpAffine(image(rs), patch, m, rd.size(), cv::INTER_LINEAR, cv::BORDER_REFLECT_101);
            cv::Mat inside = cv::Mat::zeros(rd.size(), CV_8UC1);
            cv::fillConvexPoly(inside, poly, cv::Scalar(255));
            patch.copyTo(out(rd), inside);
        }
        return out;
    }

    void addDynamic(const std::vector<cv::Point2f> &s, const std::vector<cv::Point2f> &e) {
        for (size_t i = 0; i < s.size() && i < e.size(); i++) {
            from.push_back(s[i]);
            to.push_back(e[i]);
        }
    }

    void remove(std::vector<cv::Point2f> &list, cv::Point2f p, std::vector<cv::Point2f> *paired) {
        for (size_t i = 0; i < list.size(); i++) {
            if (cv::norm(list[i] - p) <= 1.0) {
                list.erase(list.begin() + i);
                if (paired) paired->erase(paired->begin() + i);
                return;
            }
        }
    }
};

MotionFilter *filter(jlong ptr) { return reinterpret_cast<MotionFilter *>(ptr); }

}  // namespace

// Entries with a handle skip a null one and hold the filter's lock.
#define GUARD(...) if (!p) return __VA_ARGS__; std::lock_guard<std::mutex> guard(filter(p)->lock)
#define MOTION(name) JNICALL Java_com_belnetec_jni_OpenCVMotionFilter_##name

extern "C" {

JNIEXPORT jlong MOTION(nativeSetOriginalMat)(JNIEnv *, jclass, jlong mat) {
    MotionFilter *f = new MotionFilter();
    f->image = ow::rgb(ow::mat(mat));
    f->size = f->image.size();
    return reinterpret_cast<jlong>(f);
}

JNIEXPORT void MOTION(nativeSetInitialCoordinateArray)(JNIEnv *, jclass, jlong p, jlong arr) {
    GUARD();
    filter(p)->corners = ow::points(arr);
    filter(p)->triangulate();
}

JNIEXPORT void MOTION(nativeAddStaticPoint)(JNIEnv *, jclass, jlong p, jlong arr) {
    GUARD();
    std::vector<cv::Point2f> pts = ow::points(arr);
    filter(p)->statics.insert(filter(p)->statics.end(), pts.begin(), pts.end());
    filter(p)->triangulate();
}

JNIEXPORT void MOTION(nativeaddStaticPointForPlay)(JNIEnv *, jclass, jlong p, jlong arr) {
    GUARD();
    std::vector<cv::Point2f> pts = ow::points(arr);
    filter(p)->statics.insert(filter(p)->statics.end(), pts.begin(), pts.end());
}

JNIEXPORT void MOTION(nativeSetImageSize)(JNIEnv *, jclass, jlong p, jlong arr) {
    GUARD();
    std::vector<cv::Point2f> pts = ow::points(arr);
    if (pts.empty()) return;
    filter(p)->size = cv::Size(cvRound(pts[0].x), cvRound(pts[0].y));
    filter(p)->triangulate();
}

JNIEXPORT void MOTION(nativeAddDynamicPoint)(JNIEnv *, jclass, jlong p, jlong a, jlong b) {
    GUARD();
    filter(p)->addDynamic(ow::points(a), ow::points(b));
    filter(p)->triangulate();
}

JNIEXPORT void MOTION(nativeaddDynamicPointForPlay)(JNIEnv *, jclass, jlong p, jlong a, jlong b) {
    GUARD();
    filter(p)->addDynamic(ow::points(a), ow::points(b));
}

JNIEXPORT void MOTION(nativeRemoveDynamicPoint)(JNIEnv *, jclass, jlong p, jlong arr) {
    GUARD();
    for (const cv::Point2f &pt : ow::points(arr)) filter(p)->remove(filter(p)->from, pt, &filter(p)->to);
    filter(p)->triangulate();
}

JNIEXPORT void MOTION(nativeRemoveStaticPoint)(JNIEnv *, jclass, jlong p, jlong arr) {
    GUARD();
    for (const cv::Point2f &pt : ow::points(arr)) filter(p)->remove(filter(p)->statics, pt, nullptr);
    filter(p)->triangulate();
}

JNIEXPORT void MOTION(nativeGetdynamicTriangles)(JNIEnv *, jclass, jlong p, jlong out) {
    GUARD();
    ow::writePoints(out, filter(p)->trianglePoints(filter(p)->moved));
}

JNIEXPORT void MOTION(nativeGetOriginalTriangles)(JNIEnv *, jclass, jlong p, jlong out) {
    GUARD();
    ow::writePoints(out, filter(p)->trianglePoints(filter(p)->source()));
}

JNIEXPORT void MOTION(nativeApplyDelaunayForFrame)(JNIEnv *, jclass, jlong p, jint frame) {
    GUARD();
    if (filter(p)->triangles.empty()) filter(p)->triangulate();
    filter(p)->setFrame(frame);
}

JNIEXPORT void MOTION(nativeApplyPlayDelauney)(JNIEnv *, jclass, jlong p, jint frame) {
    GUARD();
    filter(p)->triangulate();
    filter(p)->setFrame(frame);
}

JNIEXPORT void MOTION(nativeGetProcessedMaskMat)(JNIEnv *, jclass, jlong p, jlong out, jint frame) {
    GUARD();
    if (filter(p)->frame != frame) filter(p)->setFrame(frame);
    filter(p)->warp().copyTo(ow::mat(out));
}

JNIEXPORT void MOTION(nativeSetFrameLength)(JNIEnv *, jclass, jlong p, jfloat length) {
    GUARD();
    filter(p)->frameLength = length;
    filter(p)->setFrame(filter(p)->frame);
}

JNIEXPORT jint MOTION(nativeGetDynamicTraingleCount)(JNIEnv *, jclass, jlong p) {
    GUARD(0);
    return (jint) filter(p)->triangles.size();
}

JNIEXPORT void MOTION(nativeDelete)(JNIEnv *, jclass, jlong p) {
    delete filter(p);
}

}  // extern "C"
