// Stand-in for Minecraft's Direction: the six block faces, their axes, steps and rotation by a matrix.
package net.minecraft.core;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y, AxisDirection.NEGATIVE, -1),
    UP(0, 1, 0, Axis.Y, AxisDirection.POSITIVE, -1),
    NORTH(0, 0, -1, Axis.Z, AxisDirection.NEGATIVE, 2),
    SOUTH(0, 0, 1, Axis.Z, AxisDirection.POSITIVE, 0),
    WEST(-1, 0, 0, Axis.X, AxisDirection.NEGATIVE, 1),
    EAST(1, 0, 0, Axis.X, AxisDirection.POSITIVE, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final int horizontalIndex;

    Direction(int stepX, int stepY, int stepZ, Axis axis, AxisDirection axisDirection, int horizontalIndex) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.horizontalIndex = horizontalIndex;
    }

    public static Direction rotate(Matrix4f matrix, Direction direction) {
        Vector3f vector = matrix.transformDirection(new Vector3f(direction.stepX, direction.stepY, direction.stepZ));
        return getApproximateNearest(vector.x(), vector.y(), vector.z());
    }

    public static Direction getApproximateNearest(float x, float y, float z) {
        Direction best = NORTH;
        // This starts from negative infinity, so for a zero vector (0, 0, 0) the first direction,
        // DOWN, scores 0 and is kept. Minecraft starts from Float.MIN_VALUE, so no dot of 0 beats
        // it and it returns NORTH.
        float bestDot = Float.NEGATIVE_INFINITY;
        for (Direction direction : values()) {
            float dot = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public float toYRot() {
        return (horizontalIndex & 3) * 90.0F;
    }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() {
            return this != Y;
        }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

        public int getStep() {
            return step;
        }
    }
}
