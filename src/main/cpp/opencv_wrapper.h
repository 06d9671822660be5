// opencv_wrapper: the app's JNI library behind com.belnetec.jni (motion mesh, grab-cut cut-out, edge-aware mask).
// Java passes Mats by Mat.getNativeObjAddr(), which is a cv::Mat*; native objects travel as jlong handles.
#ifndef OPENCV_WRAPPER_H
#define OPENCV_WRAPPER_H

#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <vector>

namespace ow {

inline cv::Mat &mat(jlong addr) { return *reinterpret_cast<cv::Mat *>(addr); }

// Points of a MatOfPoint (CV_32SC2) or MatOfPoint2f (CV_32FC2).
std::vector<cv::Point2f> points(jlong addr);

// Writes points as an N x 1 CV_32FC2 Mat (a MatOfPoint2f).
void writePoints(jlong addr, const std::vector<cv::Point2f> &pts);

// A 3-channel copy of a 1-, 3- or 4-channel 8-bit image.
cv::Mat rgb(const cv::Mat &src);

// 0/255 mask of the pixels above 127 (a gray Mat of any channel count).
cv::Mat binary(const cv::Mat &src);

// Brush radius in image pixels: radius units scale with the image (the image fits the screen), pressure is sqrt(zoom).
int radiusPx(int radius, float pressure, const cv::Size &size);

// Colour tolerance of the edge-aware dabs: edge strength 1..20, stronger edges stop the dab sooner.
double tolerance(int edgeStrength);

// Paints value into mask in a disc; with tol >= 0 only the part of the disc connected to the centre whose colour
// stays within tol of the centre colour (edge-aware dab).
void dab(cv::Mat &mask, const cv::Mat &image, cv::Point2f centre, int radius, uchar value, double tol);

}  // namespace ow

#endif
