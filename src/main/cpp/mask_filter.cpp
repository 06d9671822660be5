// Native side of com.belnetec.jni.EdgePreservingMaskFilter: paints an effect mask (255 = effect shown) with
// manual and edge-aware (magic) erase/select dabs; each stroke is one undo step.
#include "opencv_wrapper.h"

#include <deque>

namespace {

const int HISTORY = 20;

struct MaskFilter {
    cv::Mat image;      // RGB
    cv::Mat mask;       // with the stroke in progress
    cv::Mat committed;  // after the last finished stroke
    std::deque<cv::Mat> undo, redo;
    int radius = 10, edgeStrength = 10;
    float pressure = 1.f;
    bool edgeAware = true;

    void paint(float x, float y, uchar value, bool magic) {
        double tol = magic && edgeAware ? ow::tolerance(edgeStrength) : -1;
        ow::dab(mask, image, cv::Point2f(x, y), ow::radiusPx(radius, pressure, image.size()), value, tol);
    }

    // Moves the committed mask onto `to` and restores the last one of `from` (undo or redo).
    void restore(std::deque<cv::Mat> &from, std::deque<cv::Mat> &to) {
        if (from.empty()) return;
        to.push_back(committed);
        committed = from.back();
        from.pop_back();
        mask = committed.clone();
    }
};

MaskFilter *filter(jlong ptr) { return reinterpret_cast<MaskFilter *>(ptr); }

}  // namespace

#define MASK(name) JNICALL Java_com_belnetec_jni_EdgePreservingMaskFilter_##name

extern "C" {

JNIEXPORT jlong MASK(nativeCreate)(JNIEnv *, jclass, jlong mat) {
    MaskFilter *f = new MaskFilter();
    f->image = ow::rgb(ow::mat(mat));
    f->mask = cv::Mat(f->image.size(), CV_8UC1, cv::Scalar(255));
    f->committed = f->mask.clone();
    return reinterpret_cast<jlong>(f);
}

JNIEXPORT void MASK(nativeFillMask)(JNIEnv *, jclass, jlong p, jint value) {
    if (!p) return;
    filter(p)->mask.setTo(cv::Scalar(value));
    filter(p)->committed.setTo(cv::Scalar(value));
}

JNIEXPORT void MASK(nativeSetEdgeAware)(JNIEnv *, jclass, jlong p, jboolean on) {
    if (p) filter(p)->edgeAware = on;
}

JNIEXPORT void MASK(nativeSetBrushRadius)(JNIEnv *, jclass, jlong p, jint radius, jfloat pressure) {
    if (!p) return;
    filter(p)->radius = radius;
    filter(p)->pressure = pressure;
}

JNIEXPORT void MASK(nativeSetEdgeStrength)(JNIEnv *, jclass, jlong p, jint strength) {
    if (p) filter(p)->edgeStrength = strength;
}

JNIEXPORT void MASK(nativeGetMask)(JNIEnv *, jclass, jlong p, jlong out) {
    if (p) filter(p)->mask.copyTo(ow::mat(out));
}

JNIEXPORT void MASK(nativePaint)(JNIEnv *, jclass, jlong p, jfloat x, jfloat y, jint value, jboolean magic) {
    if (p) filter(p)->paint(x, y, (uchar) value, magic);
}

JNIEXPORT void MASK(nativeEndStroke)(JNIEnv *, jclass, jlong p) {
    if (!p) return;
    MaskFilter *f = filter(p);
    if (cv::countNonZero(f->mask != f->committed) == 0) return;
    f->undo.push_back(f->committed);
    if ((int) f->undo.size() > HISTORY) f->undo.pop_front();
    f->redo.clear();
    f->committed = f->mask.clone();
}

JNIEXPORT void MASK(nativeRevertStroke)(JNIEnv *, jclass, jlong p, jlong out) {
    if (!p) return;
    filter(p)->committed.copyTo(filter(p)->mask);
    filter(p)->mask.copyTo(ow::mat(out));
}

JNIEXPORT jboolean MASK(nativeCanUndo)(JNIEnv *, jclass, jlong p) {
    return p && !filter(p)->undo.empty();
}

JNIEXPORT jboolean MASK(nativeCanRedo)(JNIEnv *, jclass, jlong p) {
    return p && !filter(p)->redo.empty();
}

JNIEXPORT void MASK(nativeUndo)(JNIEnv *, jclass, jlong p) {
    if (p) filter(p)->restore(filter(p)->undo, filter(p)->redo);
}

JNIEXPORT void MASK(nativeRedo)(JNIEnv *, jclass, jlong p) {
    if (p) filter(p)->restore(filter(p)->redo, filter(p)->undo);
}

JNIEXPORT void MASK(nativeDelete)(JNIEnv *, jclass, jlong p) {
    delete filter(p);
}

}  // extern "C"
