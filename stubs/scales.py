# A stand-in for the scales, not the device: it answers the driver's UDP commands on 127.0.0.1.
# Start: python3 stubs/scales.py [port] [password]  (defaults 1111 and 1234)
import socket, sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 1111
password = sys.argv[2] if len(sys.argv) > 2 else "1234"
s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
s.bind(("127.0.0.1", port))
while True:
    data, peer = s.recvfrom(65535)
    given, command, body = data.decode().split(" ", 2)
    code = "0" if given == password else "1"
    print(code, command, body, flush=True)
    s.sendto(code.encode(), peer)
