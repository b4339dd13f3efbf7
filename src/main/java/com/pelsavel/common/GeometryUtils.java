package com.pelsavel.common;

import android.graphics.Rect;

import java.util.List;

/**
 * 几何运算帮助类
 */

public class GeometryUtils {

    /**
     * 获取俩矩形的重合部分
     * @param rect1 矩形 1
     * @param rect2 矩形 2
     * @return 重合的矩形
     */
    public static Rect overlap(Rect rect1, Rect rect2) {
        // Overlap is the larger of the two lefts and tops and the smaller of the two rights and
        // bottoms.
        int left = Math.max(rect1.left, rect2.left);
        int right = Math.min(rect1.right, rect2.right);
        int top = Math.max(rect1.top, rect2.top);
        int bottom = Math.min(rect1.bottom, rect2.bottom);

        // Returns null when the rectangles only touch or do not meet, since left < right and top <
        // bottom must both hold strictly.
        if (left < right && top < bottom && rect1.contains(left, top, right, bottom)
                && rect2.contains(left, top, right, bottom))
            return new Rect(left, top, right, bottom);
        else
            return null;
    }

    public static Rect offset(Rect rect, int dx, int dy) {
        // Copies first so the caller's Rect is left unchanged.
        Rect result = new Rect(rect);
        result.offset(dx, dy);
        return result;
    }

    /**
     * 计算俩条线的交点
     * @param l1 直线一
     * @param l2 直线二
     * @return 直线的交点
     */
    public static PointD intersectionPoint(Line l1, Line l2) {
        // Parallel or identical lines give null; equal slopes would make the division below divide
        // by zero.
        if (equalDouble(l1.slope, l2.slope))
            return null;

        // Solves slope1*x + offset1 = slope2*x + offset2; e.g. y=x and y=-x+2 meet at x=1, y=1.
        double x = (l1.offset - l2.offset) / (l2.slope - l1.slope);
        double y = l1.slope * x + l1.offset;

        return new PointD(x, y);
    }

    /**
     * 计算俩点之间的距离
     * @param p1 点 1
     * @param p2 点 2
     * @return 距离
     */
    public static double distanceP2P(PointD p1, PointD p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * 计算点到直线的距离
     * @param l 直线
     * @param p 点
     * @return 距离
     */
    public static double distanceP2L(Line l, PointD p) {
        // A horizontal line has no finite perpendicular slope, so the vertical gap to the
        // intercept is used.
        if (equalDouble(l.slope, 0)) {
            return Math.abs(p.y - l.offset);
        }

        // Drops a perpendicular (slope -1/m) through p; its foot on l is the closest point.
        Line line = toLine(-1 / l.slope, p);
        PointD pointD = intersectionPoint(l, line);

        return distanceP2P(p, pointD);
    }


    /**
     * 点到线段直线的最小距离
     * @param p1 线段的开始点
     * @param p2 线段的结束点
     * @param p3 点
     *
     * @return 最小距离
     */
    public static double minDistanceP2SegmentLine(PointD p1, PointD p2, PointD p3) {
        PointD pointD;
        boolean badSide = false;

        // Vertical and horizontal segments are handled apart because toLine cannot build a
        // vertical line and -1/slope fails for a horizontal one.
        if (equalDouble(p1.x, p2.x)) {
            pointD = new PointD(p1.x, p3.y);

            if (p3.y > Math.max(p1.y, p2.y) || p3.y < Math.min(p1.y, p2.y))
                badSide = true;
        } else if (equalDouble(p1.y, p2.y)) {
            pointD = new PointD(p3.x, p1.y);

            if (pointD.x > Math.max(p1.x, p2.x) || pointD.x < Math.min(p1.x, p2.x))
                badSide = true;
        } else {
            Line l1 = toLine(p1, p2);
            Line l2 = toLine(-1 / l1.slope, p3);

            pointD = intersectionPoint(l1, l2);

            // Only the x range is checked, which is enough on this branch because the segment is
            // neither vertical nor horizontal.
            if (pointD.x > Math.max(p1.x, p2.x) || pointD.x < Math.min(p1.x, p2.x))
                badSide = true;
        }

        // When the foot of the perpendicular falls outside the segment, the nearer endpoint is the
        // closest point.
        if (badSide) {
            return Math.min(distanceP2P(p1, p3), distanceP2P(p2, p3));
        } else {
            return distanceP2P(pointD, p3);
        }
    }

    /**
     * 点到多边形的最小距离
     * @param polygon 组成多边形的点集
     * @param p 点
     * @return 最小距离
     */
    public static double minDistanceP2Polygon(List<PointD> polygon, PointD p) {
        // An empty polygon returns Double.MAX_VALUE.
        double min = Double.MAX_VALUE;

        for (int i = 0; i < polygon.size(); i++) {
            PointD p1 = polygon.get(i);

            // The last vertex joins the first, so the polygon is closed.
            int next = i == polygon.size() - 1 ? 0 : i + 1;
            PointD p2 = polygon.get(next);

            // Every edge is measured: the nearest edge need not touch the nearest vertex.
            double m = minDistanceP2SegmentLine(p1, p2, p);

            if (m < min) {
                min = m;
            }
        }

        return min;
    }


    /**
     * 转换为直线
     * @param slope 斜率
     * @param p 点
     * @return 直线
     */
    public static Line toLine(double slope, PointD p) {
        Line l = new Line();

        l.slope = slope;
        l.offset = p.y - l.slope * p.x;

        return l;
    }

    /**
     * 俩点求直线
     * @param p1 点 1
     * @param p2 点 2
     * @return 直线
     */
    public static Line toLine(PointD p1, PointD p2) {
        Line l = new Line();

        if (equalDouble(p1.x, p2.x)) {
            // A vertical line has no slope-intercept form, so equal x values throw.
            throw new RuntimeException("p1.x can not be equaled p2.x");
        }

        l.slope = (p2.y - p1.y) / (p2.x - p1.x);
        l.offset = p1.y - l.slope * p1.x;

        return l;
    }

    /**
     * 判断值是否相等
     * @param value1 值 1
     * @param value2 值 2
     * @return true: 相等； false: 不相等
     */
    public static boolean equalDouble(double value1, double value2) {
        // Values closer than 1e-5 count as equal, which keeps float rounding from breaking the
        // slope checks.
        return Math.abs(value1 - value2) < 0.00001;
    }
}
