// Native side of com.belnetec.jni.EdgePreservingGrabCutPointFilter: a cut-out mask (255 = kept) built from
// foreground/background strokes (GrabCut), brush/erase dabs (edge-aware in the magic modes) and manual masks,
// with undo/redo over committed edits.
#include "opencv_wrapper.h"

#include <cmath>
#include <mutex>
#include <deque>

namespace {

const int HISTORY = 20;
const double WORK_AREA = 480.0 * 480.0;  // GrabCut runs on at most this many pixels

struct State {
    cv::Mat mask, labels;
};

struct GrabCutFilter {
    std::mutex lock;  // the app calls from its UI, worker and GL threads
    cv::Mat image;    // RGB
    cv::Mat labels;   // GrabCut labels (GC_BGD, GC_FGD, GC_PR_BGD, GC_PR_FGD)
    cv::Mat mask;     // committed mask, 0/255
    cv::Mat working;  // mask with the stroke in progress
    std::deque<State> undo, redo;
    int brushRadius = 10, eraseRadius = 10, edgeStrength = 10;
    float brushPressure = 1.f, erasePressure = 1.f;
    bool magicBrush = false, magicErase = false;

    int iterations() const { return 1 + std::min(20, std::max(1, edgeStrength)) / 5; }

    void push() {
        undo.push_back(State{mask.clone(), labels.clone()});
        if ((int) undo.size() > HISTORY) undo.pop_front();
        redo.clear();
    }

    // Labels of an image of any size: GrabCut on a copy of at most WORK_AREA pixels, definite labels kept.
    static void segment(const cv::Mat &img, cv::Mat &lab, int iterations) {
        cv::Mat fg = (lab & 1) != 0;
        int fgCount = cv::countNonZero(fg), bgCount = (int) lab.total() - fgCount;
        if (fgCount < 16 || bgCount < 16) return;
        double s = std::min(1.0, std::sqrt(WORK_AREA / (double) img.total()));
        cv::Mat smallImg = img, smallLab = lab.clone();
        if (s < 1.0) {
            cv::resize(img, smallImg, cv::Size(), s, s, cv::INTER_AREA);
            cv::resize(lab, smallLab, smallImg.size(), 0, 0, cv::INTER_NEAREST);
        }
        try {
            cv::Mat bgd, fgd;
            cv::grabCut(smallImg, smallLab, cv::Rect(), bgd, fgd, iterations, cv::GC_INIT_WITH_MASK);
        } catch (const cv::Exception &) {
            return;
        }
        cv::Mat result = smallLab;
        if (s < 1.0) cv::resize(smallLab, result, lab.size(), 0, 0, cv::INTER_NEAREST);
        cv::Mat probable = (lab == cv::GC_PR_BGD) | (lab == cv::GC_PR_FGD);
        cv::Mat guess = (result & 1) | 2;  // back to probable labels
        guess.copyTo(lab, probable);
    }

    static cv::Mat maskOf(const cv::Mat &lab) {
        cv::Mat m = (lab & 1) != 0;
        return m;
    }

    // Makes m the committed mask; pixels it adds or removes become definite labels.
    void commit(const cv::Mat &m) {
        push();
        labels.setTo(cv::GC_FGD, (m > 0) & (mask == 0));
        labels.setTo(cv::GC_BGD, (m == 0) & (mask > 0));
        m.copyTo(mask);
        mask.copyTo(working);
    }

    void stroke(const std::vector<cv::Point2f> &pts, int label) {
        if (pts.empty()) return;
        push();
        int thickness = 2 * ow::radiusPx(label == cv::GC_FGD ? brushRadius : eraseRadius,
                                         label == cv::GC_FGD ? brushPressure : erasePressure, image.size());
        for (size_t i = 0; i < pts.size(); i++) {
            cv::Point a(cvRound(pts[i].x), cvRound(pts[i].y));
            cv::Point b = i + 1 < pts.size() ? cv::Point(cvRound(pts[i + 1].x), cvRound(pts[i + 1].y)) : a;
            cv::line(labels, a, b, cv::Scalar(label), thickness);
        }
        segment(image, labels, iterations());
        mask = maskOf(labels);
        mask.copyTo(working);
    }

    void brushDab(cv::Point2f p) {
        ow::dab(working, image, p, ow::radiusPx(brushRadius, brushPressure, image.size()), 255,
                magicBrush ? ow::tolerance(edgeStrength) : -1);
    }

    void eraseDab(cv::Point2f p) {
        ow::dab(working, image, p, ow::radiusPx(eraseRadius, erasePressure, image.size()), 0,
                magicErase ? ow::tolerance(edgeStrength) : -1);
    }

    // Moves the current state onto `to` and restores the last one of `from` (undo or redo).
    void restore(std::deque<State> &from, std::deque<State> &to) {
        if (from.empty()) return;
        State s = from.back();
        from.pop_back();
        to.push_back(State{mask, labels});
        mask = s.mask;
        labels = s.labels;
        working = mask.clone();
    }
};

GrabCutFilter *filter(jlong ptr) { return reinterpret_cast<GrabCutFilter *>(ptr); }

}  // namespace

// Entries with a handle skip a null one and hold the filter's lock.
#define GUARD(...) if (!p) return __VA_ARGS__; std::lock_guard<std::mutex> guard(filter(p)->lock)
#define GRABCUT(name) JNICALL Java_com_belnetec_jni_EdgePreservingGrabCutPointFilter_##name

extern "C" {

JNIEXPORT jlong GRABCUT(nativeSetOriginalMat)(JNIEnv *, jclass, jlong mat, jboolean) {
    GrabCutFilter *f = new GrabCutFilter();
    f->image = ow::rgb(ow::mat(mat));
    f->labels = cv::Mat(f->image.size(), CV_8UC1, cv::Scalar(cv::GC_PR_BGD));
    f->mask = cv::Mat::zeros(f->image.size(), CV_8UC1);
    f->working = f->mask.clone();
    return reinterpret_cast<jlong>(f);
}

JNIEXPORT void GRABCUT(nativeSetForegroundPoints)(JNIEnv *, jclass, jlong p, jlong arr) {
    GUARD();
    filter(p)->stroke(ow::points(arr), cv::GC_FGD);
}

JNIEXPORT void GRABCUT(nativeSetBackgroundPoints)(JNIEnv *, jclass, jlong p, jlong arr) {
    GUARD();
    filter(p)->stroke(ow::points(arr), cv::GC_BGD);
}

JNIEXPORT void GRABCUT(nativeApplyBrushAtPoint)(JNIEnv *, jclass, jlong p, jfloat x, jfloat y) {
    GUARD();
    filter(p)->brushDab(cv::Point2f(x, y));
}

JNIEXPORT void GRABCUT(nativeApplyEraseAtPoint)(JNIEnv *, jclass, jlong p, jfloat x, jfloat y) {
    GUARD();
    filter(p)->eraseDab(cv::Point2f(x, y));
}

JNIEXPORT void GRABCUT(nativeEnableMagicEraseMode)(JNIEnv *, jclass, jlong p) {
    GUARD();
    filter(p)->magicErase = true;
}

JNIEXPORT void GRABCUT(nativeEnableMagicBrushMode)(JNIEnv *, jclass, jlong p) {
    GUARD();
    filter(p)->magicBrush = true;
}

JNIEXPORT void GRABCUT(nativeSetBrushRadius)(JNIEnv *, jclass, jlong p, jint radius, jfloat pressure) {
    GUARD();
    filter(p)->brushRadius = radius;
    filter(p)->brushPressure = pressure;
}

JNIEXPORT void GRABCUT(nativeSetEraseRadius)(JNIEnv *, jclass, jlong p, jint radius, jfloat pressure) {
    GUARD();
    filter(p)->eraseRadius = radius;
    filter(p)->erasePressure = pressure;
}

JNIEXPORT void GRABCUT(nativeSetBrushPointArray)(JNIEnv *, jclass, jlong p, jlong arr) {
    GUARD();
    for (const cv::Point2f &pt : ow::points(arr)) filter(p)->brushDab(pt);
    filter(p)->commit(filter(p)->working.clone());
}

JNIEXPORT void GRABCUT(nativeSetErasePointArray)(JNIEnv *, jclass, jlong p, jlong arr) {
    GUARD();
    for (const cv::Point2f &pt : ow::points(arr)) filter(p)->eraseDab(pt);
    filter(p)->commit(filter(p)->working.clone());
}

JNIEXPORT void GRABCUT(nativeGetProcessedMaskMat)(JNIEnv *, jclass, jlong p, jlong out) {
    GUARD();
    filter(p)->working.copyTo(ow::mat(out));
}

JNIEXPORT void GRABCUT(nativeUndoFilter)(JNIEnv *, jclass, jlong p) {
    GUARD();
    filter(p)->restore(filter(p)->undo, filter(p)->redo);
}

JNIEXPORT jboolean GRABCUT(nativeIsUndoModeAvailable)(JNIEnv *, jclass, jlong p) {
    GUARD(0);
    return !filter(p)->undo.empty();
}

JNIEXPORT void GRABCUT(nativeSmoothenBorders)(JNIEnv *, jclass, jlong p, jlong out, jint smoothness) {
    GUARD();
    cv::Mat m = filter(p)->working.clone();
    if (smoothness > 0) {
        int k = 2 * smoothness + 1;
        cv::GaussianBlur(m, m, cv::Size(k, k), 0);
        cv::threshold(m, m, 127, 255, cv::THRESH_BINARY);
    }
    m.copyTo(ow::mat(out));
}

JNIEXPORT void GRABCUT(nativeSetManualBrushMask)(JNIEnv *, jclass, jlong p, jlong image) {
    GUARD();
    cv::Mat m = ow::binary(ow::mat(image));
    if (m.size() != filter(p)->mask.size()) return;
    filter(p)->commit(m | filter(p)->mask);
}

JNIEXPORT void GRABCUT(nativeSetManualEraseMask)(JNIEnv *, jclass, jlong p, jlong image) {
    GUARD();
    cv::Mat m = ow::binary(ow::mat(image));
    if (m.size() != filter(p)->mask.size()) return;
    filter(p)->commit(m & filter(p)->mask);
}

// The committed cut-out redone on another copy of the image (e.g. a downscaled one); output gets its mask.
JNIEXPORT void GRABCUT(nativeProcessOnOriginalMat)(JNIEnv *, jclass, jlong p, jlong image, jlong output) {
    GUARD();
    cv::Mat img = ow::rgb(ow::mat(image)), lab;
    cv::resize(filter(p)->labels, lab, img.size(), 0, 0, cv::INTER_NEAREST);
    GrabCutFilter::segment(img, lab, filter(p)->iterations());
    GrabCutFilter::maskOf(lab).copyTo(ow::mat(output));
}

JNIEXPORT jboolean GRABCUT(nativeIsRedoModeAvailable)(JNIEnv *, jclass, jlong p) {
    GUARD(0);
    return !filter(p)->redo.empty();
}

JNIEXPORT void GRABCUT(nativeApplyRedoMode)(JNIEnv *, jclass, jlong p) {
    GUARD();
    filter(p)->restore(filter(p)->redo, filter(p)->undo);
}

JNIEXPORT void GRABCUT(nativeRevertToLastProcessedMaskMat)(JNIEnv *, jclass, jlong p, jlong out) {
    GUARD();
    filter(p)->working = filter(p)->mask.clone();
    filter(p)->working.copyTo(ow::mat(out));
}

JNIEXPORT void GRABCUT(nativeSetEdgeStrength)(JNIEnv *, jclass, jlong p, jint strength) {
    GUARD();
    filter(p)->edgeStrength = strength;
}

JNIEXPORT void GRABCUT(nativeDelete)(JNIEnv *, jclass, jlong p) {
    delete filter(p);
}

}  // extern "C"
