package com.dalvotec.lynn.sell.serial;

import java.io.InputStream;
import java.io.OutputStream;

import rentalor.serialport.SerialPort;

/**
 * Called by SerialPort.openPort once the port is open: builds the reader (SmartCabinetSerialParser,
 * which starts its read thread) and the writer (CommandSender), both reporting to the operation.
 */
final class SerialPortCallback implements SerialPort.StreamListener {

    private final SerialOperation operation;

    SerialPortCallback(SerialOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onStreams(InputStream inputStream, OutputStream outputStream) {
        SmartCabinetSerialParser parser = new SmartCabinetSerialParser(inputStream);
        parser.setCommandListener(operation);
        operation.statusReporter = parser;
        operation.commandSender = new CommandSender(outputStream, operation);
    }
}
