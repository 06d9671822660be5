// Helpers shared by the three filters of opencv_wrapper.
#include "opencv_wrapper.h"

#include <algorithm>
#include <cmath>

namespace ow {

std::vector<cv::Point2f> points(jlong addr) {
    std::vector<cv::Point2f> out;
    if (addr == 0) return out;
    cv::Mat &m = mat(addr);
    if (m.empty() || m.channels() != 2) return out;
    cv::Mat f;
    m.convertTo(f, CV_32FC2);
    f = f.reshape(2, (int) f.total());
    for (int i = 0; i < f.rows; i++) {
        cv::Vec2f v = f.at<cv::Vec2f>(i, 0);
        out.push_back(cv::Point2f(v[0], v[1]));
    }
    return out;
}

void writePoints(jlong addr, const std::vector<cv::Point2f> &pts) {
    cv::Mat &m = mat(addr);
    m.create((int) pts.size(), 1, CV_32FC2);
    for (size_t i = 0; i < pts.size(); i++) m.at<cv::Vec2f>((int) i, 0) = cv::Vec2f(pts[i].x, pts[i].y);
}

cv::Mat rgb(const cv::Mat &src) {
    cv::Mat out;
    if (src.channels() == 4) cv::cvtColor(src, out, cv::COLOR_RGBA2RGB);
    else if (src.channels() == 1) cv::cvtColor(src, out, cv::COLOR_GRAY2RGB);
    else out = src.clone();
    if (out.depth() != CV_8U) out.convertTo(out, CV_8U);
    return out;
}

cv::Mat binary(const cv::Mat &src) {
    cv::Mat gray = src;
    if (src.channels() == 3) cv::cvtColor(src, gray, cv::COLOR_RGB2GRAY);
    else if (src.channels() == 4) cv::cvtColor(src, gray, cv::COLOR_RGBA2GRAY);
    cv::Mat out;
    cv::threshold(gray, out, 127, 255, cv::THRESH_BINARY);
    return out;
}

int radiusPx(int radius, float pressure, const cv::Size &size) {
    double unit = std::max(size.width, size.height) / 200.0;
    double r = radius * std::max(unit, 1.0) / std::max(pressure, 0.1f);
    return std::max(1, (int) std::lround(r));
}

double tolerance(int edgeStrength) {
    int s = std::min(20, std::max(1, edgeStrength));
    return 8.0 + (20 - s) * 4.0;
}

void dab(cv::Mat &mask, const cv::Mat &image, cv::Point2f centre, int radius, uchar value, double tol) {
    cv::Point c(cvRound(centre.x), cvRound(centre.y));
    if (mask.empty() || c.x < 0 || c.y < 0 || c.x >= mask.cols || c.y >= mask.rows) return;
    if (tol < 0 || image.empty()) {
        cv::circle(mask, c, radius, cv::Scalar(value), cv::FILLED);
        return;
    }
    cv::Rect roi = cv::Rect(c.x - radius, c.y - radius, 2 * radius + 1, 2 * radius + 1) & cv::Rect(0, 0, mask.cols, mask.rows);
    cv::Mat patch = image(roi).clone();
    // The flood mask is one pixel larger on each side; 1 marks the outside of the disc as a wall, the fill writes 2.
    cv::Mat region(roi.height + 2, roi.width + 2, CV_8UC1, cv::Scalar(1));
    cv::Point seed(c.x - roi.x, c.y - roi.y);
    cv::circle(region, seed + cv::Point(1, 1), radius, cv::Scalar(0), cv::FILLED);
    cv::floodFill(patch, region, seed, cv::Scalar(), 0, cv::Scalar::all(tol), cv::Scalar::all(tol),
                  4 | cv::FLOODFILL_FIXED_RANGE | cv::FLOODFILL_MASK_ONLY | (2 << 8));
    cv::Mat filled = region(cv::Rect(1, 1, roi.width, roi.height)) == 2;
    mask(roi).setTo(cv::Scalar(value), filled);
}

}  // namespace ow
