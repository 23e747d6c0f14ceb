#!/usr/bin/env python3
"""Stand-in for the data glove, a device these machines do not have.

It opens a pseudo-terminal and prints the path of its port on the first line of its output.
Each byte 'b' that the library writes to the port asks for one frame: the stand-in answers with
26 byte values, the 18 of the hand's current pose (thumb, index, middle, ring, pinky, wrist; x, y
and z each) followed by 8 zeros. The first pose comes from the arguments, and each line of 18
numbers (0 to 255) on standard input becomes the new pose.

    python3 stubs/glove.py 10 20 30 ... (18 numbers)

Point the library at the port with -Dgnu.io.rxtx.SerialPorts=<the printed path>.
"""
import os
import pty
import select
import sys
import tty

SENSOR_VALUES = 18
FRAME_VALUES = 26


def frame(words):
    values = [int(w) for w in words]
    if len(values) != SENSOR_VALUES:
        raise ValueError("a pose is %d numbers, got %d" % (SENSOR_VALUES, len(values)))
    return bytes(values + [0] * (FRAME_VALUES - SENSOR_VALUES))


def main():
    pose = frame(sys.argv[1:])
    master, slave = pty.openpty()
    tty.setraw(slave)  # the slave stays open, so the port outlives the library closing it
    print(os.ttyname(slave), flush=True)
    inputs = [master, sys.stdin]
    while True:
        ready, _, _ = select.select(inputs, [], [])
        if sys.stdin in ready:
            line = sys.stdin.readline()
            if not line:
                inputs.remove(sys.stdin)  # no more poses: keep answering with the last one
            elif line.strip():
                try:
                    pose = frame(line.split())
                except ValueError as e:
                    print(e, file=sys.stderr, flush=True)
        if master in ready:
            for request in os.read(master, 1024):
                if request == ord("b"):
                    os.write(master, pose)


if __name__ == "__main__":
    main()
